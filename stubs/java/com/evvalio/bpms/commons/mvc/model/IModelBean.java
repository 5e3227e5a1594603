package com.evvalio.bpms.commons.mvc.model;

import java.io.Serializable;

/**
 * Stand-in of the host platform: marker of the host's model beans.
 */
public interface IModelBean extends Serializable {
}
