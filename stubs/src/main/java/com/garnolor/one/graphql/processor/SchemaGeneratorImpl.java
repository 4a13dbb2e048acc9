// Replacement for the one-graphql library type com.garnolor.one.graphql.processor.SchemaGeneratorImpl.
package com.garnolor.one.graphql.processor;

import com.garnolor.one.graphql.SchemaGenerator;
import com.garnolor.one.graphql.TypeReference;
import com.garnolor.one.graphql.TypeRegistry;
import com.garnolor.one.graphql.annotations.Argument;
import com.garnolor.one.graphql.annotations.GraphQLDescription;
import com.garnolor.one.graphql.annotations.GraphQLField;
import com.garnolor.one.graphql.annotations.GraphQLNonNull;
import com.garnolor.one.graphql.annotations.GraphQLTypeName;

import graphql.GraphQLContext;
import graphql.Scalars;
import graphql.execution.CoercedVariables;
import graphql.language.IntValue;
import graphql.language.StringValue;
import graphql.language.Value;
import graphql.schema.Coercing;
import graphql.schema.CoercingParseLiteralException;
import graphql.schema.CoercingParseValueException;
import graphql.schema.CoercingSerializeException;
import graphql.schema.DataFetcher;
import graphql.schema.DataFetchingEnvironment;
import graphql.schema.FieldCoordinates;
import graphql.schema.GraphQLArgument;
import graphql.schema.GraphQLCodeRegistry;
import graphql.schema.GraphQLEnumType;
import graphql.schema.GraphQLFieldDefinition;
import graphql.schema.GraphQLInputObjectField;
import graphql.schema.GraphQLInputObjectType;
import graphql.schema.GraphQLInputType;
import graphql.schema.GraphQLList;
import graphql.schema.GraphQLObjectType;
import graphql.schema.GraphQLOutputType;
import graphql.schema.GraphQLScalarType;
import graphql.schema.GraphQLSchema;
import graphql.schema.GraphQLType;
import graphql.schema.GraphQLTypeReference;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Generates a graphql-java schema from annotated classes.
 * <p>
 * Java types map as follows: String, Integer/int, Boolean/boolean to the built-in scalars,
 * Long/long to the custom scalar {@code Long}, a Collection to a list of its element type (read
 * from the generic type), a registered class or enum to a reference to its schema type. The enum
 * type is taken from the declared type, so constants with a class body map too.
 * <p>
 * Each field gets its own data fetcher, which calls the annotated method: on the extension object
 * for a root field, on the source object otherwise. A parameter annotated {@code @Argument} takes
 * that argument's value (null when it is absent); a {@code DataFetchingEnvironment} parameter takes
 * the environment. An exception thrown by the method reaches graphql-java unwrapped.
 */
public class SchemaGeneratorImpl implements SchemaGenerator {

    /**
     * 64-bit integer scalar. Values arrive from JSON variables as any number or a string and
     * always reach the field methods as {@link Long}.
     */
    static final GraphQLScalarType LONG = GraphQLScalarType.newScalar()
            .name("Long")
            .description("64-bit signed integer")
            .coercing(new LongCoercing())
            .build();

    private final Root query = new Root("Query");
    private final Root mutation = new Root("Mutation");
    private final Registry registry = new Registry();

    private SchemaGeneratorImpl() {
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builder of a generator; it has no options.
     */
    public static class Builder {

        public SchemaGeneratorImpl build() {
            return new SchemaGeneratorImpl();
        }
    }

    @Override
    public TypeReference getQuery() {
        return query;
    }

    @Override
    public TypeReference getMutation() {
        return mutation;
    }

    @Override
    public TypeRegistry getTypeRegistry() {
        return registry;
    }

    @Override
    public GraphQLSchema buildSchema() {
        GraphQLCodeRegistry.Builder code = GraphQLCodeRegistry.newCodeRegistry();
        GraphQLSchema.Builder schema = GraphQLSchema.newSchema().query(buildRoot(query, code));
        // A Mutation type without fields is not a valid schema type, so it is left out.
        if (!mutation.extensions.isEmpty()) {
            schema.mutation(buildRoot(mutation, code));
        }

        // Registered types go in as additional types: fields refer to them by name, and types no
        // field refers to still belong to the schema.
        Set<GraphQLType> types = new LinkedHashSet<>();
        registry.objectTypes.forEach((type, name) -> {
            GraphQLObjectType.Builder object = GraphQLObjectType.newObject().name(name);
            addFields(object, name, type, null, code);
            types.add(object.build());
        });
        registry.inputTypes.forEach((type, name) -> types.add(buildInputType(name, type)));
        types.addAll(registry.enumTypes.values());

        return schema.additionalTypes(types).codeRegistry(code.build()).build();
    }

    private GraphQLObjectType buildRoot(Root root, GraphQLCodeRegistry.Builder code) {
        GraphQLObjectType.Builder object = GraphQLObjectType.newObject().name(root.name);
        for (Object extension : root.extensions) {
            addFields(object, root.name, extension.getClass(), extension, code);
        }
        return object.build();
    }

    /**
     * Adds a field for each annotated method of type and registers its fetcher. The fetcher calls
     * the method on bound, or on the source object when bound is null.
     */
    private void addFields(GraphQLObjectType.Builder object, String typeName, Class<?> type, Object bound,
                           GraphQLCodeRegistry.Builder code) {
        for (Method method : fieldMethods(type)) {
            String name = method.getAnnotation(GraphQLField.class).value();
            GraphQLFieldDefinition.Builder field = GraphQLFieldDefinition.newFieldDefinition()
                    .name(name)
                    .description(description(method))
                    .type((GraphQLOutputType) wrap(mapType(method.getGenericReturnType(), false),
                            method.isAnnotationPresent(GraphQLNonNull.class)));
            for (Parameter parameter : method.getParameters()) {
                if (parameter.getType() == DataFetchingEnvironment.class) {
                    continue;
                }
                field.argument(GraphQLArgument.newArgument()
                        .name(argumentName(method, parameter))
                        .type((GraphQLInputType) wrap(mapType(parameter.getParameterizedType(), true),
                                parameter.isAnnotationPresent(GraphQLNonNull.class))));
            }
            object.field(field);
            code.dataFetcher(FieldCoordinates.coordinates(typeName, name), new MethodDataFetcher(method, bound));
        }
    }

    private GraphQLInputObjectType buildInputType(String name, Class<?> type) {
        GraphQLInputObjectType.Builder input = GraphQLInputObjectType.newInputObject().name(name);
        for (Method method : fieldMethods(type)) {
            input.field(GraphQLInputObjectField.newInputObjectField()
                    .name(method.getAnnotation(GraphQLField.class).value())
                    .description(description(method))
                    .type((GraphQLInputType) wrap(mapType(method.getGenericReturnType(), true),
                            method.isAnnotationPresent(GraphQLNonNull.class))));
        }
        return input.build();
    }

    /**
     * Public annotated instance methods of type, inherited ones included, ordered by field name.
     */
    private static List<Method> fieldMethods(Class<?> type) {
        return Arrays.stream(type.getMethods())
                .filter(m -> m.isAnnotationPresent(GraphQLField.class) && !m.isBridge()
                        && !Modifier.isStatic(m.getModifiers()))
                .sorted(Comparator.comparing(m -> m.getAnnotation(GraphQLField.class).value()))
                .collect(Collectors.toList());
    }

    private static String argumentName(Method method, Parameter parameter) {
        Argument argument = parameter.getAnnotation(Argument.class);
        if (argument == null) {
            throw new IllegalArgumentException("Parameter " + parameter.getName() + " of " + method
                    + " is neither an @Argument nor a DataFetchingEnvironment");
        }
        return argument.value();
    }

    private static String description(Method method) {
        GraphQLDescription description = method.getAnnotation(GraphQLDescription.class);
        return description == null || description.value().isEmpty() ? null : description.value();
    }

    private static GraphQLType wrap(GraphQLType type, boolean nonNull) {
        return nonNull ? graphql.schema.GraphQLNonNull.nonNull(type) : type;
    }

    /**
     * Schema type of a declared Java type; input tells whether it is an argument or input field.
     */
    private GraphQLType mapType(Type javaType, boolean input) {
        if (javaType instanceof ParameterizedType
                && Collection.class.isAssignableFrom(rawClass(javaType))) {
            return GraphQLList.list(mapType(((ParameterizedType) javaType).getActualTypeArguments()[0], input));
        }
        Class<?> type = rawClass(javaType);
        if (type == String.class) {
            return Scalars.GraphQLString;
        }
        if (type == Integer.class || type == int.class) {
            return Scalars.GraphQLInt;
        }
        if (type == Long.class || type == long.class) {
            return LONG;
        }
        if (type == Boolean.class || type == boolean.class) {
            return Scalars.GraphQLBoolean;
        }
        GraphQLEnumType enumType = registry.enumTypes.get(type);
        String name = enumType != null ? enumType.getName()
                : input ? registry.inputTypes.get(type) : registry.objectTypes.get(type);
        if (name == null) {
            throw new IllegalArgumentException("No " + (input ? "input" : "output") + " schema type for " + javaType);
        }
        return GraphQLTypeReference.typeRef(name);
    }

    private static Class<?> rawClass(Type type) {
        if (type instanceof Class) {
            return (Class<?>) type;
        }
        if (type instanceof ParameterizedType) {
            return (Class<?>) ((ParameterizedType) type).getRawType();
        }
        throw new IllegalArgumentException("Unsupported Java type " + type);
    }

    /**
     * Turns a value that graphql-java coerced for an argument into the declared parameter type: an
     * input object map into a proxy of the input interface, lists element by element, numbers to
     * Integer/Long.
     */
    @SuppressWarnings("unchecked")
    static Object convert(Object value, Type type) {
        if (value == null) {
            return null;
        }
        Class<?> target = rawClass(type);
        if (value instanceof Map && target.isInterface() && !Map.class.isAssignableFrom(target)) {
            return inputProxy(target, (Map<String, Object>) value);
        }
        if (value instanceof Collection && type instanceof ParameterizedType) {
            Type element = ((ParameterizedType) type).getActualTypeArguments()[0];
            List<Object> list = new ArrayList<>();
            for (Object item : (Collection<?>) value) {
                list.add(convert(item, element));
            }
            return list;
        }
        if (value instanceof Number && (target == Long.class || target == long.class)) {
            return ((Number) value).longValue();
        }
        if (value instanceof Number && (target == Integer.class || target == int.class)) {
            return ((Number) value).intValue();
        }
        return value;
    }

    /**
     * An instance of the input interface whose annotated getters read the input values.
     */
    private static Object inputProxy(Class<?> type, Map<String, Object> values) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            GraphQLField field = method.getAnnotation(GraphQLField.class);
            if (field != null) {
                return convert(values.get(field.value()), method.getGenericReturnType());
            }
            switch (method.getName()) {
                case "toString":
                    return type.getSimpleName() + values;
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "equals":
                    return proxy == args[0];
                default:
                    throw new UnsupportedOperationException(method + " is not an input field");
            }
        });
    }

    /**
     * Query or Mutation: the objects whose annotated methods are its fields.
     */
    private static final class Root implements TypeReference {
        private final String name;
        private final List<Object> extensions = new ArrayList<>();

        private Root(String name) {
            this.name = name;
        }

        @Override
        public TypeReference extendByObject(Object extension) {
            extensions.add(Objects.requireNonNull(extension, "extension"));
            return this;
        }
    }

    private static final class Registry implements TypeRegistry {
        private final Map<Class<?>, String> objectTypes = new LinkedHashMap<>();
        private final Map<Class<?>, String> inputTypes = new LinkedHashMap<>();
        private final Map<Class<?>, GraphQLEnumType> enumTypes = new LinkedHashMap<>();

        @Override
        public void registerObjectType(Class<?> type) {
            objectTypes.put(type, typeName(type));
        }

        @Override
        public void registerInputObjectType(Class<?> type) {
            // Arguments of this type are handed over as proxies, which only an interface allows.
            if (!type.isInterface()) {
                throw new IllegalArgumentException("Input type " + type.getName() + " is not an interface");
            }
            inputTypes.put(type, typeName(type));
        }

        @Override
        public void registerEnum(String name, Class<? extends Enum<?>> type) {
            GraphQLEnumType.Builder enumType = GraphQLEnumType.newEnum().name(name);
            // The constant itself is the value: fetchers get constants and may return them.
            for (Enum<?> constant : type.getEnumConstants()) {
                enumType.value(constant.name(), constant);
            }
            enumTypes.put(type, enumType.build());
        }

        private static String typeName(Class<?> type) {
            GraphQLTypeName name = type.getAnnotation(GraphQLTypeName.class);
            return name != null ? name.value() : type.getSimpleName();
        }
    }

    /**
     * Calls the field's method with the field's arguments.
     */
    private static final class MethodDataFetcher implements DataFetcher<Object> {
        private final Method method;
        private final Object bound;
        /** Argument name per parameter, null for the DataFetchingEnvironment parameter. */
        private final String[] argumentNames;

        private MethodDataFetcher(Method method, Object bound) {
            this.method = method;
            this.bound = bound;
            Parameter[] parameters = method.getParameters();
            argumentNames = new String[parameters.length];
            for (int i = 0; i < parameters.length; i++) {
                if (parameters[i].getType() != DataFetchingEnvironment.class) {
                    argumentNames[i] = argumentName(method, parameters[i]);
                }
            }
        }

        @Override
        public Object get(DataFetchingEnvironment environment) throws Exception {
            Object target = bound != null ? bound : environment.getSource();
            Type[] types = method.getGenericParameterTypes();
            Object[] args = new Object[argumentNames.length];
            for (int i = 0; i < args.length; i++) {
                args[i] = argumentNames[i] == null ? environment
                        : convert(environment.getArgument(argumentNames[i]), types[i]);
            }
            try {
                return method.invoke(target, args);
            } catch (InvocationTargetException e) {
                // The method's own exception becomes the field error, not the reflection wrapper.
                Throwable cause = e.getCause();
                if (cause instanceof Exception) {
                    throw (Exception) cause;
                }
                if (cause instanceof Error) {
                    throw (Error) cause;
                }
                throw e;
            }
        }
    }

    private static final class LongCoercing implements Coercing<Long, Long> {

        @Override
        public Long serialize(Object value, GraphQLContext context, Locale locale) {
            Long result = toLong(value);
            if (result == null) {
                throw new CoercingSerializeException("Not a Long: " + value);
            }
            return result;
        }

        @Override
        public Long parseValue(Object value, GraphQLContext context, Locale locale) {
            Long result = toLong(value);
            if (result == null) {
                throw new CoercingParseValueException("Not a Long: " + value);
            }
            return result;
        }

        @Override
        public Long parseLiteral(Value<?> value, CoercedVariables variables, GraphQLContext context, Locale locale) {
            Long result = null;
            if (value instanceof IntValue) {
                result = toLong(((IntValue) value).getValue());
            } else if (value instanceof StringValue) {
                result = toLong(((StringValue) value).getValue());
            }
            if (result == null) {
                throw new CoercingParseLiteralException("Not a Long literal: " + value);
            }
            return result;
        }

        @Override
        public Value<?> valueToLiteral(Object value, GraphQLContext context, Locale locale) {
            return IntValue.newIntValue(BigInteger.valueOf(serialize(value, context, locale))).build();
        }

        /**
         * A whole number in the long range given as a number or string, otherwise null.
         */
        private static Long toLong(Object value) {
            if (value instanceof Number || value instanceof String) {
                try {
                    return new BigDecimal(value.toString().trim()).longValueExact();
                } catch (ArithmeticException | NumberFormatException e) {
                    return null;
                }
            }
            return null;
        }
    }
}
