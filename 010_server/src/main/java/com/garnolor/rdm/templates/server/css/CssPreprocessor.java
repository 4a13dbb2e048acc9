/*
 * Expands ${...} markers in CSS resources: ${include:name} splices in another resource,
 * ${var:name=value} defines a variable and then removes itself, and a bare ${name} is replaced by
 * that variable's value. Work runs in two passes over a tree of CssDocument objects. First,
 * process scans each document, registers variables, and reads and scans each include recursively.
 * Then render rewrites each builder from its last marker back to its first, rendering an included
 * document before splicing it in. Variables and document infos live in the shared context, so the
 * whole tree's definitions are registered before any reference is rendered.
 */
package com.garnolor.rdm.templates.server.css;

import com.garnolor.dqc.commons.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CssPreprocessor {


    /**
     * Group 1 is an optional command word ending in a colon, and group 2 runs up to the first
     * closing brace; e.g. '${include:a.css}' gives 'include:' and 'a.css', while '${color}' gives
     * a null group 1 and 'color'.
     */
    private static final Pattern PREP_PTN = Pattern.compile("\\$\\{([a-zA-Z0-9_]*:){0,1}([^\\}]+)\\}");
    private static final String CMD_INCLUDE = "include";
    private static final String CMD_VARDEF = "var";

    /**
     * Processes the main CSS document.
     */
    public static CssPreprocessResult process(String resourceName, ICssPreprocessorContext context) throws PreprocessingException {
        // read main document
        StringBuilder mainCss = null;
        // Replaced by readResourceLM; if either read fails, the method throws before this value is
        // used.
        long date = CssDocumentInfo.TIME_UNKNOWN;

        try {
            date = context.readResourceLM(resourceName);
            mainCss = context.readResource(resourceName);
        } catch (IOException e) {
            throw new PreprocessingException("Cannot read resource '" + resourceName +"'", e);
        }

        // The main document's info is added before processing, so it comes first in the returned
        // array; included documents follow in the depth-first order in which they are found.
        context.addDocumentInfo(new CssDocumentInfo(resourceName, date));

        // create document model and preprocess
        CssDocument document = new CssDocument(resourceName, mainCss);
        document.process(context);

        // perform document rendering
        document.render(context);

        // Infos come from the context, so they include anything it held before this call as well
        // as this run's documents.
        return new CssPreprocessResult(mainCss, context.getDocumentInfos());
    }

    /**
     * Builds the instruction for one match; replStart and replEnd are the match offsets in the
     * owning document's unmodified text. A null command means a variable reference, and 'include'
     * and 'var' are matched ignoring case, so 'VAR:' also yields a definition.
     */
    private static PrepInstruction createInstructionFor(String instruction, String value, int replStart, int replEnd) throws PreprocessingException {

        if (instruction == null) {
            // variable reference
            return new VariableInstruction(replStart, replEnd, value);
        }

        // Strips the colon that group 1 captured together with the command word.
        if(instruction.endsWith(":")) {
            instruction = instruction.substring(0, instruction.length() - 1);
        }

        if(CMD_INCLUDE.equalsIgnoreCase(instruction)) {
            return new IncludeInstruction(replStart, replEnd, value);
        } else if(CMD_VARDEF.equalsIgnoreCase(instruction)){
            return new VariableDefinitionInstruction(replStart, replEnd, value);
        } else {
            // Any other command, e.g. '${foo:bar}', stops the whole run.
            throw new PreprocessingException("Unknown instruction: '" + instruction +"'", null);
        }
    }

    /**
     * One resource's text plus the instructions found in it; includedFrom points to the including
     * document, and that chain is what the cycle check walks.
     */
    private static class CssDocument {
        private StringBuilder data;
        private String name;
        private CssDocument includedFrom;
        List<PrepInstruction> instructionList = new ArrayList<PrepInstruction>();

        CssDocument(String name, StringBuilder cssData) {
            this.data = cssData;
            this.name = name;
        }

        /**
         * Scans the text once; offsets stay valid because nothing edits data until render. Each
         * instruction is preprocessed as soon as it is found, so an include is read and scanned
         * recursively before scanning resumes here.
         */
        public void process(ICssPreprocessorContext context) throws PreprocessingException {
            Matcher m = PREP_PTN.matcher(data);
            while (m.find()) {
                String sInstruction = StringUtil.trimToNull(m.group(1));
                String sValue = StringUtil.trimToNull(m.group(2));
                PrepInstruction instruction = createInstructionFor(sInstruction, sValue, m.start(), m.end());
                // Only includes need their owner, for the cycle check and to link the new
                // document's includedFrom.
                if (instruction instanceof IncludeInstruction) {
                    ((IncludeInstruction) instruction).owner = this;
                }
                // added in reverse order so that replacements do not shift earlier positions
                instructionList.add(0, instruction);
                try {
                    instruction.preprocess(context);
                } catch(PreprocessingException e) {
                    // Wrapping happens at every level, so the outermost exception names the root
                    // document and its causes lead inward to the failing include.
                    throw new PreprocessingException("Error processing document '" + name +"'", e);
                }
            }
        }

        /**
         * Must run after process. Replacing back to front means each replace only shifts text
         * after the spans still to be replaced.
         */
        public void render(ICssPreprocessorContext context) throws PreprocessingException {
            try {
                for (PrepInstruction pi: instructionList) {
                    pi.render(data, context);
                }
            } catch (PreprocessingException e) {
                throw new PreprocessingException("Error processing document '" + name +"'", e);
            }
        }

        public String getDocumentData() {
            return data.toString();
        }
    }

    /**
     * replStart is the match start and replEnd its exclusive end, used directly as
     * StringBuilder.replace bounds.
     */
    private static abstract class PrepInstruction {
        protected int replStart;
        protected int replEnd;

        private PrepInstruction(int start, int end){
            this.replStart = start;
            this.replEnd = end;
        }

        abstract  void preprocess(ICssPreprocessorContext context) throws PreprocessingException;
        abstract  void render(StringBuilder data, ICssPreprocessorContext context) throws PreprocessingException;
    }

    private static class IncludeInstruction extends PrepInstruction {
        private String documentLinkName;
        private CssDocument linkedDocument;
        private CssDocument owner;

        private IncludeInstruction(int start, int end, String include) {
            super(start, end);
            this.documentLinkName = include;
        }

        @Override
        void preprocess(ICssPreprocessorContext context) throws PreprocessingException {
            // Walks from the including document up through its ancestors; meeting the requested
            // name means endless recursion, e.g. a.css includes b.css which includes a.css. Only
            // ancestors are checked, so the same file may be included from two sibling places.
            for (CssDocument d = owner; d != null; d = d.includedFrom) {
                if (d.name != null && d.name.equals(documentLinkName)) {
                    throw new PreprocessingException("Cyclic include of document: " + documentLinkName, null);
                }
            }
            try {
                StringBuilder sb = context.readResource(documentLinkName);
                long lm = context.readResourceLM(documentLinkName);
                // The info is recorded before the nested process call, so infos end up in
                // preorder.
                context.addDocumentInfo(new CssDocumentInfo(documentLinkName, lm));
                linkedDocument = new CssDocument(documentLinkName, sb);
                // Linked before processing, so includes nested inside see this document's
                // ancestors during their cycle check.
                linkedDocument.includedFrom = owner;
                linkedDocument.process(context);
            } catch (IOException e) {
                throw new PreprocessingException("IO problem processing referenced file: " + documentLinkName, e);
            }
        }
        /**
         * Renders the included document's own markers first, then replaces the include marker with
         * its final text.
         */
        void render(StringBuilder data, ICssPreprocessorContext context) throws PreprocessingException {
            linkedDocument.render(context);
            data.replace(replStart, replEnd, this.linkedDocument.getDocumentData());

        }
    }

    private static class VariableDefinitionInstruction extends PrepInstruction {
        private String variableDefinition;

        VariableDefinitionInstruction(int start, int end, String variableDefinition) {
            super(start, end);
            this.variableDefinition = variableDefinition;
        }

        @Override
        void preprocess(ICssPreprocessorContext context) throws PreprocessingException {
            // e.g. 'main=#fff' registers 'main' with '#fff'. 'a=b=c' and 'a' are rejected, and so
            // is 'a=', because split drops trailing empty strings. The parts are not trimmed.
            String[] parts = this.variableDefinition.split("=");
            if(parts.length != 2) {
                throw new PreprocessingException("Invalid value definition: " + variableDefinition +"'", null);
            }
            context.registerVariable(parts[0], parts[1]);
        }

        @Override
        void render(StringBuilder data, ICssPreprocessorContext context) {
            // A definition leaves nothing in the output.
            data.replace(this.replStart, this.replEnd, "");
        }
    }

    public static class VariableInstruction extends PrepInstruction {
        private String variableName;

        public VariableInstruction(int start, int end, String variableName) {
            super(start, end);
            this.variableName = variableName;
        }

        @Override
        void preprocess(ICssPreprocessorContext context) {
            return;
        }

        @Override
        void render(StringBuilder data, ICssPreprocessorContext context) throws PreprocessingException {
            // An undefined name fails only at render time, after the whole tree has been
            // processed.
            if(!context.hasVariable(this.variableName)) {
                throw new PreprocessingException("unknown variable reference: '" + this.variableName +"'", null);
            }
            data.replace(replStart, replEnd, context.getVariableValue(this.variableName));
        }

    }
}
