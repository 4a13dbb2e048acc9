/*
 * URL config whose instances read the parameter row only when parameters are mandatory, and
 * otherwise pass a null record. Each instance always resolves the URL resource through the owning
 * step's completeUrl, using the given support. The endpoint lists and hasParametersEndPoint follow
 * the same parametersMandatory flag, so the declared parameters endpoint matches whether a row is
 * consumed.
 */
package com.garnolor.rdm.manager.steps;

import com.garnolor.dqc.commons.url.IUrlResource;
import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.elements.data.IRecordFormat;
import com.garnolor.dqc.model.elements.data.flow.IQueueOutputEndpoint;
import com.garnolor.dqc.model.elements.steps.EndPoint;
import com.garnolor.dqc.model.environment.contribution.IUrlResourceSupport;

import java.io.IOException;
import java.util.Collection;

public class RdmUrlConfig extends AbstractRdmUrlConfig {
	@Override
	public IRdmUrlConfigInstance createInstance(final EndPoint parameters, final boolean parametersMandatory, RdmAbstractStep step) {
		return new AbstractRdmUrlConfigInstance(this, parameters) {
			@Override
			public IRdmUrlConfigInstance.Messenger processOneRowInput(final IUrlResourceSupport urlResourceSupport, IQueueOutputEndpoint parametersQ, IRecordFormat parametersFormat) throws InterruptedException, IOException {
				// Calls the two-argument overload to consume one row from the parameters queue,
				// but only when a parameters endpoint is declared.
				IRecord record = parametersMandatory ? processOneRowInput(parametersQ, parametersFormat) : null;
				IUrlResource urlResource = step.completeUrl(urlResourceSupport);
				return new IRdmUrlConfigInstance.Messenger(urlResource, record);
			}

			@Override
			public EndPoint[] getEndPoints(EndPoint... endPoints) {
				return getEndPoints(parametersMandatory, endPoints);
			}

			@Override
			public EndPoint[] getEndPoints(Collection<EndPoint> endPoints) {
				return getEndPoints(parametersMandatory, endPoints);
			}

			@Override
			public boolean hasParametersEndPoint() {
				return parametersMandatory;
			}
		};
	}
}
