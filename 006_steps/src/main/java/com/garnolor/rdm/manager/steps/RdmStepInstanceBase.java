/*
 * Base for step instances that call an RDM server over HTTP with one POST request. run() gets one
 * parameter row and the resolved URL resource from the parameter record processor. It takes the
 * user name from a basic or internal JWT auth config, configures a client from the resource and
 * prepares the request, then hands them to the subclass's internalRun. Subclasses write their
 * request body, then call callReturnReader, which sends the request and checks the status. An
 * RdmOutputStreamInterruptedException escaping this sequence is reported as a server error; other
 * exceptions propagate from run().
 */
package com.garnolor.rdm.manager.steps;

import com.garnolor.dqc.commons.auth.IAuthConfig;
import com.garnolor.dqc.commons.auth.IBasicAuthConfig;
import com.garnolor.dqc.commons.auth.IInternalJwtAuthConfig;
import com.garnolor.dqc.commons.error.IRuntimeErrorProcessingSupport;
import com.garnolor.dqc.commons.error.RuntimeErrorSeverity;
import com.garnolor.dqc.commons.url.IUrlResource;
import com.garnolor.dqc.io.commons.FsUtil;
import com.garnolor.dqc.io.http.CommonHttpClient;
import com.garnolor.dqc.io.http.HttpClientException;
import com.garnolor.dqc.io.http.HttpClientRequest;
import com.garnolor.dqc.io.http.HttpClientResponse;
import com.garnolor.dqc.io.http.RequestTimeoutException;
import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.elements.data.IRecordFormat;
import com.garnolor.dqc.model.elements.data.flow.IQueueOutputEndpoint;
import com.garnolor.dqc.model.elements.steps.ComplexStepBase;
import com.garnolor.dqc.model.environment.IProcessContext;
import com.garnolor.dqc.model.environment.contribution.IUrlResourceSupport;
import com.garnolor.rdm.commons.communication.RdmInteruptableInputStream;
import com.garnolor.rdm.commons.communication.RdmOutputStreamInterruptedException;
import com.garnolor.rdm.commons.communication.RdmStepCommunicationReader;
import com.garnolor.rdm.commons.steps.RdmServletStepSessionUtil;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

/**
 * RDM base step instance
 */
public abstract class RdmStepInstanceBase extends ComplexStepBase {
	/**
	 * Comes from the process context. Subclasses get it as an internalRun argument, and the report
	 * and check helpers below use it too.
	 */
	private final IRuntimeErrorProcessingSupport errorSupport;
	/**
	 * Built once per instance. run() asks it for the single parameter row together with the URL
	 * resource.
	 */
	private final RdmParameterRecordProcessor parameterRecordProcessor;

	protected RdmStepInstanceBase(final IProcessContext processContext, final IRdmUrlConfigInstance urlConfig,
								  final IQueueOutputEndpoint parametersQ, final IRecordFormat parametersFormat,
								  final String stepUrlName) {
		this.errorSupport = processContext.getErrorProcessingSupport();
		// The URL resource support is looked up from the model context by its class and cast, then
		// passed to the processor, which resolves the URL.
		IUrlResourceSupport urlResourceSupport = (IUrlResourceSupport) processContext.getModelContext().getContributedSupport(IUrlResourceSupport.class);
		this.parameterRecordProcessor = new RdmParameterRecordProcessor(urlConfig, parametersQ, parametersFormat, stepUrlName, urlResourceSupport);
	}

	/**
	 * Called once per run() with a POST request that has not been sent yet. username is null when
	 * the auth config is neither basic nor internal JWT, including when it is null, because
	 * instanceof is false for null.
	 */
	protected abstract void internalRun(CommonHttpClient client, HttpClientRequest request, IRuntimeErrorProcessingSupport errorSupport, IRecord parameterRecord, String username) throws Exception;

	@Override
	public void run() throws Exception {
		try {
			CommonHttpClient client = new CommonHttpClient();
			client.setTimeout(0L);
			// The Messenger carries both the URL resource and the parameter record. Depending on
			// the URL config, the record can be null when parameters are not mandatory.
			IRdmUrlConfigInstance.Messenger urlParameters = parameterRecordProcessor.processOneRowInput();
			String username = null;
			IUrlResource urlResource = urlParameters.getUrlResource();
			IAuthConfig authConfig = urlResource.getAuthConfig();
			if (authConfig instanceof IBasicAuthConfig) {
				username = ((IBasicAuthConfig) authConfig).getUser();
			} else if (authConfig instanceof IInternalJwtAuthConfig) {
				username = ((IInternalJwtAuthConfig) authConfig).getUsername();
			}
			// The client is configured from the same resource whose URL the request targets, so
			// the auth settings read above and the connection agree.
			client.configureFromResource(urlResource);
			HttpClientRequest request = client.createPostRequest(urlResource.getUrl());
			// Registers a callback whose setAttribute puts a header on this request, using the
			// given name as both header name and value. It is installed before internalRun, so
			// headers set through it end up on the request before it is sent.
			RdmServletStepSessionUtil.setStep(new RdmServletStepSessionUtil.IRdmResponseHeader() {
				public void setAttribute(String name) {
					request.setHeader(name, name);
				}
			});
			internalRun(client, request, errorSupport, urlParameters.getRecord(), username);
		} catch (RdmOutputStreamInterruptedException e) {
			reportServerError(e);
		}
	}

	protected void reportServerError(RdmOutputStreamInterruptedException e) {
		errorSupport.abortExecution(RuntimeErrorSeverity.ERROR, "rdm.server.error", "", new Object[]{e.getMessage()});
	}

	protected void reportNullProcessId() {
		errorSupport.abortExecution(RuntimeErrorSeverity.ERROR, "rdm.server.process_id_null", "", new Object[0]);
	}

	/**
	 * Any status other than exactly 200 counts as a failure, including 201 or 204. The whole body
	 * is read as UTF-8 through an interruptible stream and passed as the error detail, with the
	 * code and message as arguments. The response is returned either way.
	 */
	protected HttpClientResponse checkResponseOk(HttpClientResponse response) throws IOException {
		if (response.getResponseCode() != 200) {
			StringWriter w = new StringWriter();
			InputStreamReader r = new InputStreamReader(new RdmInteruptableInputStream(new BufferedInputStream(response.getContentAsStream())), StandardCharsets.UTF_8);
			FsUtil.copy(r, w);
			errorSupport.abortExecution(RuntimeErrorSeverity.ERROR, "rdm.server.response_not_200", w.toString(),
					new Object[]{response.getResponseCode(), response.getResponseMessage()});
		}
		return response;
	}

	protected RdmStepCommunicationReader callReturnReader(final CommonHttpClient client, HttpClientRequest request) throws IOException, HttpClientException, RequestTimeoutException {
		return new RdmStepCommunicationReader(call(client, request));
	}

	/**
	 * An IllegalStateException from sending or checking becomes an IOException with only its
	 * localized message, so callers deal with one I/O failure type.
	 */
	private HttpClientResponse call(CommonHttpClient client, final HttpClientRequest request) throws IOException, HttpClientException, RequestTimeoutException {
		try {
			return checkResponseOk(client.makeRequest(request));
		} catch (IllegalStateException e) {
			throw new IOException(e.getLocalizedMessage());
		}
	}

	protected interface IOneRowInputRunnable {
		void run(IRecord rec) throws IOException;
	}

}
