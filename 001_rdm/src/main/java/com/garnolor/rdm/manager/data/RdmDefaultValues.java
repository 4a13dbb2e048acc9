/*
 * Resolves configured default-value strings into typed values, expanding named placeholders
 * according to the column type. A static registry maps each placeholder name to a column type and
 * to a function of IRdmDefaultValueContext. computeValue deserializes plain input directly; any
 * other input is rendered as a StringTemplate that receives every replacement registered for the
 * type.
 */
package com.garnolor.rdm.manager.data;

import com.garnolor.dqc.commons.serialize.IStringSerializer;
import com.garnolor.rdm.dblayer.persistence.RdmColumnType;
import com.garnolor.rdm.utils.RdmUtil;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.stringtemplate.v4.ST;

public class RdmDefaultValues {

    /**
     * Names are distinct, and computeReplacements depends on that, because Collectors.toMap throws
     * on duplicate keys.
     */
    private static final List<Replacement> replacements = new ArrayList<>();

    static {
        replacements.add(new Replacement("now", RdmColumnType.DATETIME, context -> new Date()));
        replacements.add(new Replacement("today", RdmColumnType.DATE, context -> LocalDate.now()));
        replacements.add(new Replacement("username", RdmColumnType.STRING, IRdmDefaultValueContext::getUsername));
    }

    private RdmDefaultValues() {

    }


    private static class Replacement implements Function<IRdmDefaultValueContext, Object> {

        private final String name;
        private final RdmColumnType type;
        private final Function<IRdmDefaultValueContext, Object> function;

        private Replacement(String name, RdmColumnType type, Function<IRdmDefaultValueContext, Object> function) {
            this.name = name;
            this.type = type;
            this.function = function;
        }

        @Override
        public Object apply(IRdmDefaultValueContext context) {
            return function.apply(context);
        }

        public RdmColumnType getType() {
            return type;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Both type and name must match, so today is supported for DATE but not for DATETIME.
     */
    public static boolean supportsReplacement(RdmColumnType columnType, String function) {
        return replacements.stream()
                .anyMatch(r -> r.getType() == columnType && function.equals(r.getName()));

    }

    /**
     * Every matching function runs on each call, so now and today reflect the moment of the call
     * even when the template never uses them.
     */
    public static Map<String, Object> computeReplacements(IRdmDefaultValueContext context, RdmColumnType type) {
        return replacements.stream()
                .filter(r -> r.getType() == type)
                .collect(Collectors.toMap(Replacement::getName, r -> r.apply(context)));
    }

    public static Object computeValue(String input, RdmColumnType type, IStringSerializer serializer, IRdmDefaultValueContext context) {
        if (input == null) {
            return null;
        }

        // Input without a dollar sign skips template rendering entirely.
        if (!input.contains("$")) {
            return serializer.deserialize(input);
        }

        ST t = RdmUtil.createST(input);

        // Values are serialized before they are added, and the rendered text is deserialized
        // again; for a STRING column only username is offered to the template.
        computeReplacements(context, type).forEach((name, value) -> {
            t.add(name, serializer.serialize(value));
        });

        String result = t.render();
        return serializer.deserialize(result);
    }

}
