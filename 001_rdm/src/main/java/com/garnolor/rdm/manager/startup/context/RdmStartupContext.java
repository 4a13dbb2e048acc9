/*
 * Drives the application's startup phases in order, lets phases and outside callers steer that
 * run, and reports the overall startup state. The public run and resume methods wrap the work in a
 * runner that may start a new thread, and both end in finalizeStartup, which calls the caller's
 * hook and starts the auditor on success. The phase loop in runInternal reads flags such as
 * breakCalled, phasesForResume, reset and rewindToIndex after each phase to break, pause for
 * resume, fall back to finalizers only, or rewind. getState derives the result from those flags
 * and from each run phase's state; it is also used by breakRun to decide whether a stop is
 * allowed.
 */
package com.garnolor.rdm.manager.startup.context;

import com.garnolor.auditing.manager.Auditor;
import com.garnolor.rdm.commons.client.messages.RdmMessageTO;
import com.garnolor.rdm.commons.exceptions.RdmRuntimeException;
import com.garnolor.rdm.manager.RdmConfigurationModel;
import com.garnolor.rdm.manager.RdmEnvironment;
import com.garnolor.rdm.manager.RdmManager;
import com.garnolor.rdm.manager.RdmSecurityManager;
import com.garnolor.rdm.manager.boot.RdmBootStopState;
import com.garnolor.rdm.manager.profile.IRdmProfileManager;
import com.garnolor.rdm.manager.startup.IRdmStartupFinishHook;
import com.garnolor.rdm.manager.startup.IRdmStartupPhase;
import com.garnolor.rdm.manager.startup.IRdmStartupPhaseInfo;
import com.garnolor.rdm.manager.startup.PhaseInfo;
import com.garnolor.rdm.manager.startup.RdmStartupState;
import com.garnolor.rdm.manager.startup.StartupPhaseCode;
import com.garnolor.rdm.manager.tasks.RdmTasksManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RdmStartupContext extends BaseStartupContext<IRdmApplicationStartupContext> implements IRdmApplicationStartupContext {
    private static final String MSG_STARTUP_STOP = "Application startup was stopped, check log messages for more details.";
    /**
     * These control flags are volatile so that requests from another thread are seen by the phase
     * loop when run executes on the thread started for an async run.
     */
    private volatile boolean breakCalled = false;
    /**
     * Non-null only while startup is paused waiting for a resume; getState then reports
     * WAITING_FOR_ACTION.
     */
    private volatile StartupPhaseCode phasesForResume = null;
    private volatile boolean reset = false;
    /**
     * Index into runPhases to jump back to after the current phase; -1 means no rewind is pending.
     */
    private volatile int rewindToIndex = -1;
    private final RdmBootStopState bootStopState = new RdmBootStopState();
    
    private RdmConfigurationModel configurationModel;
    private RdmSecurityManager securityManager;
    private Auditor auditor;
    private IRdmProfileManager profileManager;
    private RdmTasksManager tasksManager;
    private RdmManager manager;
    private final RdmEnvironment env;

    
    public RdmStartupContext(RdmEnvironment env) {
        super(env.getMessageStorage());
        this.env = env;
        info("========== new configuration context created =========");
    }
    
    @Override
    public void setDataManager(RdmManager manager) {
        this.manager = manager;
    }
    
    @Override
    public RdmManager getDataManager() {
        return manager;
    }
    
    @Override
    public void addFinallyStep(IRdmStartupPhase<IRdmApplicationStartupContext> phase) {
        // The third constructor argument is true; runInternal checks isFinalizer to pick the
        // phases that still run after a phase returns false.
        addPhase(new PhaseInfo<IRdmApplicationStartupContext>(phase, this, true));
    }
    
    @Override
    public void reset() {
        // Only sets a flag: the loop turns it into a rewind to the first run phase after the next
        // phase that succeeds.
        reset = true;
    }
    
    @Override
    public boolean isStopped() {
        return breakCalled();
    }
    
    
    /**
     * Wraps the caller's hook so finalization always happens; the boot stop state is kept only for
     * STOPPED or WAITING_FOR_ACTION, where a later resume or cancel may still need it, and cleared
     * for every other outcome.
     */
    private void runInternal(boolean async, IRdmStartupFinishHook finishHook, Runnable r) {
        run(async, (state, isStopped) -> {
            try {
                finalizeStartup(this, state, isStopped, finishHook);
            } finally {
                if ((state != RdmStartupState.STOPPED) && (state != RdmStartupState.WAITING_FOR_ACTION)) {
                    bootStopState.clear();
                }
            }
        }, r);
    }
    
    private void run(boolean async, IRdmStartupFinishHook finishHook, Runnable runnable) {
        // The inner catch turns any exception from the work into a FAILURE state and still calls
        // the hook in finally; the outer catch only fires if the hook itself throws, and then
        // closes the context.
        Runnable runner = () -> {
            try {
                RdmStartupState state = null;
                try {
                    runnable.run();
                    state = getStartupState();
                } catch (Throwable t) {
                    error("StartupContext run failed", t);
                    state = RdmStartupState.FAILURE;
                } finally {
                    if (finishHook != null) {
                        finishHook.finished(state, isStopped());
                    }
                }
            } catch (Throwable t) {
                error("StartupContext failed", t);
                close();
            }
        };

        if (async) {
            // An async run returns at once; the hook is then called on the new thread, not the
            // caller's.
            new Thread(runner).start();
        } else {
            runner.run();
        }
    }
    
    @Override
    public void run(boolean async, IRdmStartupFinishHook finishHook) {
        // this::run here is the inherited no-argument run, not this three-argument overload.
        runInternal(async, finishHook, this::run);
    }

    private RdmStartupState getStartupState() {
        if (breakCalled()) {
            // While breakCalled is set and the loop has not yet marked the context finished, the
            // caller sees BREAK_CALLED; afterwards getState reports STOPPED.
            if (!isFinished()) {
                return RdmStartupState.BREAK_CALLED;
            } else {
                return getState();
            }
        } else {
            return getState();
        }
    }

    
    @Override
    public void cancelResume() {
        if (phasesForResume == null) {
            // Canceling is only valid while a resume is pending.
            throw new RdmRuntimeException((RdmMessageTO) env.getServerMessages().applicationResumeCalledWhenNotStopped());
        }
        // Marking the context finished makes getPhasesToRun return an empty list, so nothing is
        // rerun later.
        finished = true;
        phasesForResume = null;
        bootStopState.clear();
    }
    
    @Override
    public RdmBootStopState getBootStopState() {
        return bootStopState;
    }
    
    private void resume() {
        finished = false;
        // finished must be cleared first, otherwise getPhasesToRun would return no phases.
        List<PhaseInfo<IRdmApplicationStartupContext>> phasesToRun = getPhasesToRun();
        
        int startPosition = 0;
        if (phasesForResume != null) {
            // The index is searched in runPhases as left by the paused run, before runInternal
            // replaces that list with phasesToRun.
            startPosition = locateIndex(phasesForResume);
            if (startPosition < 0) {
                throw new IllegalStateException("Cannot resume, phase with code " + phasesForResume + " is not in the list of runnable phases");
            }
        }
        // Cleared before running so getState and the loop do not treat the context as still
        // paused.
        phasesForResume = null;
        
        runInternal(phasesToRun, startPosition);
    }
    
    @Override
    public void resume(IRdmStartupFinishHook finishHook, boolean async) {
        runInternal(async, finishHook, () -> {
            if (phasesForResume != null) {
                resume();
            } else {
                throw new IllegalStateException("Cannot resume, there are no resume phases defined");
            }
        });
    }
    
    @Override
    protected void runInternal(List<PhaseInfo<IRdmApplicationStartupContext>> phasesToRun) {
        runInternal(phasesToRun, 0);
    }
    
    private void runInternal(List<PhaseInfo<IRdmApplicationStartupContext>> phasesToRun, int startPosition) {
        try {
            runPhases.clear();
            runPhases.addAll(phasesToRun);
            boolean finalizersOnly = false;
            
            int stepsCount = runPhases.size();
            // The position is advanced inside the body, because a rewind moves it backwards
            // instead of forwards.
            for (int position = startPosition; position < stepsCount;) {
                PhaseInfo<IRdmApplicationStartupContext> phase = runPhases.get(position);
                try {
                    if (!phase.getPhaseDefinition().isApplicable(this)) {
                        info("Skipping non applicable phase: " + phase.getName());
                        position++;
                        continue;
                    }
                } catch (Exception e) {
                    error("isApplicable for phase " + phase.getName() + " failed", e);
                    // A failing isApplicable ends the whole run; the finally block still marks the
                    // context finished.
                    return;
                }
                
                // After a failed phase, only finalizer phases run; ordinary phases are skipped
                // even if applicable.
                if (finalizersOnly && !phase.isFinalizer()) {
                    position++;
                    continue;
                }
                
                boolean result = phase.run();
                // Break and resume checks come before the result check, so a phase that requests
                // either one stops the loop even if it also failed.
                if (breakCalled) {
                    info("Break requested.");
                    break;
                }

                if (phasesForResume != null) {
                    info("Stopped for resume from phase: " + phasesForResume);
                    break;
                }
                
                if (!result) {
                    // failed phase, continue only with finalization phases
                    finalizersOnly = true;
                    position++;
                    continue;
                }
                
                // Reset only takes effect after a successful phase; it reuses the rewind path by
                // pointing at the first run phase's code.
                if (reset) {
                    reset = false;
                    requestRewindToPhase(runPhases.get(0).getCode());
                    info("Phases startup has been resetted.");
                }
                
                // Example: with five phases, if phase 3 requests a rewind to the code of phase 1,
                // position becomes 1, messages are cleared, phases 1 to 4 are reset,
                // finalizersOnly is cleared, and the loop reruns from phase 1.
                if (rewindToIndex >= 0) {
                    position = rewindToIndex;
                    finalizersOnly = false;
                    info("*** Rewinding back to phase " + runPhases.get(rewindToIndex).getCode() + " ***");
                    // clear up current run status of all steps that will be rerun
                    clearMessages();
                    runPhases.subList(rewindToIndex, runPhases.size()).forEach(PhaseInfo::reset);
                    
                    // rewind request has been handled
                    rewindToIndex = -1;
                    
                } else {
                    position++;
                }
            }
        } finally {
            info("Context finished.");
            // Set in finally so the context counts as finished also when a phase throws or the
            // loop breaks.
            finished = true;
        }
    }
    
    /**
     * Returns the first index in runPhases whose code equals phaseCode, or -1 for null or no
     * match.
     */
    private int locateIndex(StartupPhaseCode phaseCode) {
        if (phaseCode != null) {
            for (int i = 0; i < runPhases.size(); i++) {
                if (phaseCode.equals(runPhases.get(i).getCode())) {
                    return i;
                }
            }
        }        
        return -1;
    }
    
    @Override
    public void requestRewindToPhase(StartupPhaseCode code) {
        // The rewind is only recorded here; the loop applies it after the currently running phase
        // returns.
        int idx = locateIndex(code);
        if (idx < 0) {
            throw new IllegalStateException("Cannot rewind to step code " + code + ", given step is not in the list of runnable steps");
        } else {
            rewindToIndex = idx;
        }
    }
    
    private List<PhaseInfo<IRdmApplicationStartupContext>> getPhasesToRun() {
        List<PhaseInfo<IRdmApplicationStartupContext>> phasesToRun = new ArrayList<>();
        // Once a run has finished, no phases are returned, so a repeated run does nothing until
        // resume clears the flag.
        if (finished) {
            // everything has been already run
            return phasesToRun;
        }
        phasesToRun.addAll(startPhases);
        return phasesToRun;
    }
    
    @Override
    public void stopForResume(StartupPhaseCode fromPhase) {
        // Called by a phase to pause; the loop stops after that phase returns and resume later
        // restarts from fromPhase.
        this.phasesForResume = fromPhase;
    }
    

    @Override
    public void breakRun() {
        // A stop is only accepted while startup is still running; the request clears all phases
        // and then sets breakCalled, since clearSteps resets that flag.
        if (getState() == RdmStartupState.STARTING) {
            info("* BOOT STOP * request received");
            clearSteps();
            breakCalled = true;
        }
    }
    
    private boolean breakCalled() {
        return breakCalled;
    }
    
    @Override
    public RdmStartupState getState() {
        // Break wins over a pending resume, which wins over the per-phase states.
        if (breakCalled) {
            return RdmStartupState.STOPPED;
        } else if (phasesForResume != null) {
            return RdmStartupState.WAITING_FOR_ACTION;
        }
        
        // The first run phase that is FAILURE, STARTING or WAITING_FOR_ACTION decides the result;
        // for phases in states SUCCESS, FAILURE, STARTING the answer is FAILURE.
        for (IRdmStartupPhaseInfo phaseInfo: runPhases) {
            RdmStartupState stepState = phaseInfo.getState();
            switch (stepState) {
                case FAILURE:
                case STARTING:
                case WAITING_FOR_ACTION:
                    return stepState;
                    
                default:
                    // go on to next step
            } 
        }
        
        // With no active phase in those states, a non-empty list means SUCCESS and an empty one
        // means INITIAL.
        return (runPhases.size() > 0) ? RdmStartupState.SUCCESS : RdmStartupState.INITIAL;
    }
    
    @Override
    public void setTasksManager(RdmTasksManager tasksManager) {
        this.tasksManager = tasksManager;
    }
    
    @Override
    public RdmTasksManager getTasksManager() {
        return tasksManager;
    }
    
    @Override
    public RdmSecurityManager getSecurityManager() {
        return this.securityManager;
    }
    
    @Override
    public void setAuditor(Auditor auditor) {
        this.auditor = auditor;
    }
    
    @Override
    public Auditor getAuditor() {
        return auditor;
    }

    @Override
    public void setProfileManager(IRdmProfileManager manager) {
        this.profileManager = manager;
    }
    
    @Override
    public IRdmProfileManager getProfileManager() {
        return profileManager;
    }
    
    @Override
    public void setSecurityManager(RdmSecurityManager manager) {
        this.securityManager = manager;
    }
    
    @Override
    public void clearSteps() {
        // Drops all phases and pending requests; rewindToIndex is not touched here.
        phasesForResume = null;
        startPhases.clear();
        runPhases.clear();
        breakCalled = false;
        reset = false;
    }
    
    @Override
    public void setConfigurationModel(RdmConfigurationModel model) {
        this.configurationModel = model;
    }
    
    @Override
    public RdmConfigurationModel getConfigurationModel() {
        return configurationModel;
    }
    
    /**
     * Finalize the startup state. The order of the action is:
     * <ol>
     * <li>run finish hook</li>
     * <li>log message if stopped, otherwise start auditor if SUCCESS.</li>
     * </ol>
     * 
     * @param startupContext the startup context
     * @param state current startup state
     * @param isStopped if true, the application is stopped
     * @param hook possible additional finish hook that should be called first
     */
    private void finalizeStartup(IRdmApplicationStartupContext startupContext, RdmStartupState state, boolean isStopped,
            IRdmStartupFinishHook hook) {
        if (hook != null) {
            hook.finished(state, isStopped);
        }
        
        // When stopped, only a message is logged; the auditor starts only for a SUCCESS state that
        // was not stopped.
        if (isStopped) {
            startupContext.info(MSG_STARTUP_STOP);
        } else {
            if (RdmStartupState.SUCCESS.equals(state)) {
                Auditor auditor = getAuditor();
                if (auditor != null) {
                    auditor.start();
                }
            }
        }
    }
    
    @Override
    public void close() {
        // The base context is closed first, then the data manager is disposed and the auditor
        // stopped, each only if it was set.
        super.close();
        RdmManager mng = getDataManager();
        if (mng != null) {
            mng.dispose();
        }
        Auditor auditor = getAuditor();
        if (auditor != null) {
            auditor.stop();
        }
    }
    
    @Override
    public boolean isReadOnly() {
        return env.isReadOnly();
    }
    
    @Override
    public Map<String, String> getExpressionReplacements() {
        // A new map is built on each call; it holds only the appPrefix key taken from the
        // environment.
        Map<String, String> replacements = new HashMap<>();
        replacements.put("appPrefix", getEnvironment().getAppPrefix());
        return replacements;
    }
    
    @Override
    public RdmEnvironment getEnvironment() {
        return env;
    }
    
}
