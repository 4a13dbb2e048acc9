/*
 * Runs the CSS preprocessor on style sheets kept in a map, starting from main.css. It checks both
 * the expanded text and the rejection of faulty instructions. The process helper wraps the map in
 * a reader that reports an unknown name as FileNotFoundException. It pairs that reader with the
 * predefined variables in a DefaultCssPreprocessingContext.
 */
package com.garnolor.rdm.templates.server;

import com.garnolor.rdm.templates.server.css.CssDocumentInfo;
import com.garnolor.rdm.templates.server.css.CssPreprocessResult;
import com.garnolor.rdm.templates.server.css.CssPreprocessor;
import com.garnolor.rdm.templates.server.css.DefaultCssPreprocessingContext;
import com.garnolor.rdm.templates.server.css.IReferencedDataReader;
import com.garnolor.rdm.templates.server.css.PreprocessingException;
import org.junit.jupiter.api.Test;

import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/**
 * CssPreprocessor over style sheets held in memory.
 */
class CssPreprocessorTest {

    @Test
    void expandsIncludesDefinitionsAndReferences() throws Exception {
        // the reference to gap comes before the include that defines it
        CssPreprocessResult result = process(Map.of(
                "main.css", "${include: vars.css}h1{color:${brand};margin:${gap}}",
                "vars.css", "${var:gap=4px}p{margin:${gap}}"), Map.of("brand", "red"));
        // The include is replaced in place by vars.css with its var instruction removed, and brand
        // comes from the predefined variables. The space after "include:" is dropped before
        // lookup, since the reader matches names exactly.
        assertEquals("p{margin:4px}h1{color:red;margin:4px}", result.getResult().toString());
        // Each document read is reported once, the starting sheet first.
        assertEquals(List.of("main.css", "vars.css"),
                Arrays.stream(result.getInfos()).map(CssDocumentInfo::getDocumentName).toList());
    }

    @Test
    void rejectsFaultyInstructions() {
        Map<String, String> predefined = Map.of("brand", "red");
        // In order, the cases are: an undefined variable, a redefinition of a predefined variable,
        // a definition with two equals signs, an empty value, an unknown instruction and an
        // include the reader cannot find.
        for (String css : List.of("a{color:${unknown}}", "${var:brand=blue}", "${var:a=b=c}", "${var:a=}",
                "${macro:x}", "${include:missing.css}")) {
            // The css text serves as the failure message, so a failing case names itself.
            assertThrows(PreprocessingException.class, () -> process(Map.of("main.css", css), predefined), css);
        }
    }

    private static CssPreprocessResult process(Map<String, String> files, Map<String, String> variables)
            throws PreprocessingException {
        IReferencedDataReader reader = new IReferencedDataReader() {
            @Override
            public StringBuilder readReference(String resource) throws FileNotFoundException {
                String css = files.get(resource);
                if (css == null) {
                    throw new FileNotFoundException(resource);
                }
                // A new builder is returned on every read, so expanding one document cannot alter
                // the text held in the map.
                return new StringBuilder(css);
            }

            @Override
            public long readReferenceLM(String resourceName) {
                return 0;
            }
        };
        return CssPreprocessor.process("main.css", new DefaultCssPreprocessingContext(reader, variables));
    }
}
