package com.evvalio.bpms.commons.mvc.model;

/**
 * Stand-in of the host platform: base class of model beans.
 */
public abstract class ModelBean implements IModelBean {
	private static final long serialVersionUID = 1L;

	public ModelBean() {
	}
}
