/*
 * Empty class with no members beyond the default constructor.
 */
package com.garnolor.rdm.commons.messages;

public class LoggerTools {

}
