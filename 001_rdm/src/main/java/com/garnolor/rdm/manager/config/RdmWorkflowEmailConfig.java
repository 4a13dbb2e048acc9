package com.garnolor.rdm.manager.config;

/**
 * A named e-mail of the workflow: string templates of its subject and body.
 */
public class RdmWorkflowEmailConfig {

	private String name;
	private String subject;
	private String template;

	/**
	 * @return the name, referenced by the email refs of the workflow
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the subject template
	 */
	public String getSubject() {
		return subject;
	}

	/**
	 * @param subject the subject template to set
	 */
	public void setSubject(String subject) {
		this.subject = subject;
	}

	/**
	 * @return the body template
	 */
	public String getTemplate() {
		return template;
	}

	/**
	 * @param template the body template to set
	 */
	public void setTemplate(String template) {
		this.template = template;
	}
}
