package netx.jnlp;

/**
 * The application-desc element: the main class and its arguments.
 */
public class ApplicationDesc {

    private final String mainClass;
    private final String[] arguments;

    public ApplicationDesc(String mainClass, String[] arguments) {
        this.mainClass = mainClass;
        // Kept as given, not copied; an application-desc without argument elements gives an empty
        // array.
        this.arguments = arguments;
    }

    public String getMainClass() {
        return mainClass;
    }

    public String[] getArguments() {
        return arguments;
    }
}
