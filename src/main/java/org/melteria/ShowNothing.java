/*
 * Registers the current JSF session in a render group named by the request's x-client-ip header,
 * so pushes addressed to that client's address reach this session.
 */
package org.melteria;

import com.icesoft.faces.async.render.SessionRenderer;

import javax.faces.context.FacesContext;

public class ShowNothing {
	private String dump = "";
	public String clientIp = (String) FacesContext
			.getCurrentInstance()
			.getExternalContext()
			.getRequestHeaderMap()
			.get("x-client-ip");

	public String getDump() {
		return dump;
	}

	public void setDump(String dump) {
		this.dump = dump;
	}

	public ShowNothing() {
		SessionRenderer.addCurrentSession(clientIp);
	}

}
