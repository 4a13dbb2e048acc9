// Stand-in of the plan engine's validation context of one step: it keeps the messages the
// validation reports and serves the step's endpoint formats and the model. The engine itself is
// not part of this project.
package com.garnolor.dqc.tasks.common.validation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import com.garnolor.dqc.model.elements.data.IRecordFormat;
import com.garnolor.dqc.model.elements.steps.EndPoint;
import com.garnolor.dqc.model.environment.IModelContext;
import com.garnolor.dqc.model.messages.Severity;
import com.garnolor.dqc.model.validation.IValidateContext;
import com.garnolor.dqc.model.validation.IValidationContext;
import com.garnolor.dqc.model.validation.PathContext;
import com.garnolor.dqc.tasks.common.config.ComplexStepConfigBase;

/**
 * Collecting validation context of a step.
 */
public class StepValidationContext implements IValidationContext, IStepValidationContext, IValidateContext {

    /**
     * One validation message.
     */
    public static final class Message {
        private final Severity severity;
        private final String key;
        private final Object[] args;
        private final String path;

        Message(Severity severity, String key, Object[] args, String path) {
            this.severity = severity;
            this.key = key;
            this.args = args == null ? new Object[0] : args;
            this.path = path;
        }

        public Severity getSeverity() {
            return severity;
        }

        public String getKey() {
            return key;
        }

        public Object[] getArgs() {
            return args;
        }

        public String getPath() {
            return path;
        }

        @Override
        public String toString() {
            return severity + " " + path + " " + key + Arrays.toString(args);
        }
    }

    private final ComplexStepConfigBase step;
    private final IModelContext modelContext;
    private final List<Message> messages = new ArrayList<>();

    public StepValidationContext(ComplexStepConfigBase step, IModelContext modelContext) {
        this.step = step;
        this.modelContext = modelContext;
    }

    @Override
    public void addMessage(Severity severity, String key, Object[] args, PathContext path) {
        addMessage(severity, key, args, path == null ? "" : path.toString());
    }

    @Override
    public void addMessage(Severity severity, String key, Object[] args, String path) {
        messages.add(new Message(severity, key, args, path));
    }

    @Override
    public <T> T getAdapter(Class<T> adapterClass) {
        return adapterClass.isInstance(this) ? adapterClass.cast(this) : null;
    }

    @Override
    public IValidateContext getValidateContext() {
        return this;
    }

    @Override
    public IModelContext getModelContext() {
        return modelContext;
    }

    @Override
    public IRecordFormat getEndPointFormat(String endPointName) {
        for (EndPoint ep : step.getEndpoints()) {
            if (ep.getName().equals(endPointName)) {
                return ep.getRecordFormat();
            }
        }
        return null;
    }

    public List<Message> getMessages() {
        return Collections.unmodifiableList(messages);
    }

    /**
     * @return whether a message of severity ERROR was reported
     */
    public boolean hasErrors() {
        for (Message m : messages) {
            if (m.getSeverity() == Severity.ERROR) {
                return true;
            }
        }
        return false;
    }
}
