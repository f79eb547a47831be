/*
 * Event object that carries the ResourceTracker raising it, which is also its EventObject source,
 * plus the Resource involved; listeners read the tracker and the resource's location from it.
 */
package netx.jnlp.event;

import java.net.URL;
import java.util.EventObject;

import netx.jnlp.cache.Resource;
import netx.jnlp.cache.ResourceTracker;

/**
 * Shows download on resource basis
 */
public class DownloadEvent extends EventObject
{
	private static final long serialVersionUID = 1L;
	private ResourceTracker tracker;
	private Resource resource;

	public DownloadEvent(ResourceTracker source, Resource resource) {
		super(source);
		this.tracker = source;
		this.resource = resource;
	}

	public ResourceTracker getTracker() {
		return tracker;
	}

	public URL getResourceLocation() {
		return resource.getLocation();
	}
}
