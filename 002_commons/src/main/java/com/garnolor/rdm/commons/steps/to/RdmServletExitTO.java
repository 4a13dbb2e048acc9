package com.garnolor.rdm.commons.steps.to;

/**
 * Parameter holder for the exit point servlet; it carries no data.
 */
public class RdmServletExitTO {
}
