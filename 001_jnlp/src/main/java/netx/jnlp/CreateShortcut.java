package netx.jnlp;

import com.sun.jna.platform.win32.COM.COMLateBindingObject;
import com.sun.jna.platform.win32.COM.IDispatch;
import com.sun.jna.platform.win32.OleAuto;
import com.sun.jna.platform.win32.Variant.VARIANT;

/**
 * The Windows Script Host shell (WScript.Shell) through COM late binding. The caller initialises
 * COM.
 */
public class CreateShortcut extends COMLateBindingObject {

    public CreateShortcut() {
        // false makes a new WScript.Shell instance rather than attaching to a running one. Member
        // names are resolved at call time, and COM must be initialised on the calling thread.
        super("WScript.Shell", false);
    }

    /**
     * The path of a special folder such as Programs or Desktop.
     */
    public String getSpecialFolder(String name) {
        VARIANT.ByReference result = new VARIANT.ByReference();
        // Reads the SpecialFolders collection first, then its Item property with the given name.
        oleMethod(OleAuto.DISPATCH_PROPERTYGET, result, getAutomationProperty("SpecialFolders"), "Item", new VARIANT(name));
        return result.stringValue();
    }

    /**
     * A shortcut to be saved at the given .lnk path.
     */
    public WshShortcut createShortcut(String path) {
        // The call's VARIANT holds the new shortcut's IDispatch, which the wrapper takes over.
        return new WshShortcut((IDispatch) invoke("CreateShortcut", new VARIANT(path)).getValue());
    }

    public static class WshShortcut extends COMLateBindingObject {

        WshShortcut(IDispatch dispatch) {
            super(dispatch);
        }

        public void setTargetPath(String path) {
            setProperty("TargetPath", path);
        }

        public void setArguments(String arguments) {
            setProperty("Arguments", arguments);
        }

        public void save() {
            // Nothing is written to the .lnk path before this call; the setters only change the
            // COM object.
            invokeNoReply("Save");
        }
    }
}
