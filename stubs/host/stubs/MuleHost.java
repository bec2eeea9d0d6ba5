/*
 * Stand-in for the Mule runtime, which no registry here serves: it does what the runtime does for
 * one operation call and no more. From the extension's declaration it creates the connection
 * provider, sets each @Parameter field from the system property of the same name (else its
 * @Optional default), connects, validates, calls the operation named by the first argument with
 * the rest as its parameters, prints the result and disconnects. "regions" prints the values of
 * the @OfValues provider instead.
 */
package stubs;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Iterator;

import org.mule.runtime.api.connection.ConnectionProvider;
import org.mule.runtime.api.connection.ConnectionValidationResult;
import org.mule.runtime.api.value.Value;
import org.mule.runtime.extension.api.annotation.Configurations;
import org.mule.runtime.extension.api.annotation.Operations;
import org.mule.runtime.extension.api.annotation.connectivity.ConnectionProviders;
import org.mule.runtime.extension.api.annotation.param.Config;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.values.OfValues;

import us.evrerel.connectors.textract.internal.TextractExtension;

public class MuleHost {

    private static final Class<?> CONFIGURATION = TextractExtension.class.getAnnotation(Configurations.class).value()[0];

    @SuppressWarnings("unchecked")
    public static ConnectionProvider<Object> provider() throws ReflectiveOperationException {
        Class<?> type = CONFIGURATION.getAnnotation(ConnectionProviders.class).value()[0];
        Object provider = type.getConstructor().newInstance();
        for (Field field : type.getDeclaredFields()) {
            if (field.isAnnotationPresent(Parameter.class)) {
                Optional optional = field.getAnnotation(Optional.class);
                field.setAccessible(true);
                // Every parameter gets the raw String from the property or the default, unlike the
                // Mule runtime, which converts values to the field's type and rejects a missing
                // required parameter; here such a field is left null.
                field.set(provider, System.getProperty(field.getName(), optional == null ? null : optional.defaultValue()));
            }
        }
        return (ConnectionProvider<Object>) provider;
    }

    public static Object call(Object connection, String operation, String... args) throws Throwable {
        for (Class<?> type : CONFIGURATION.getAnnotation(Operations.class).value()) {
            for (Method method : type.getMethods()) {
                if (method.getName().equals(operation)) {
                    Iterator<String> rest = Arrays.asList(args).iterator();
                    java.lang.reflect.Parameter[] parameters = method.getParameters();
                    Object[] values = new Object[parameters.length];
                    for (int i = 0; i < values.length; i++) {
                        // A @Config parameter gets a new configuration with none of its parameters
                        // set, unlike the Mule runtime, which passes the configured instance, and
                        // every other parameter gets the next argument as an unconverted String.
                        values[i] = parameters[i].isAnnotationPresent(Config.class) ? CONFIGURATION.getConstructor().newInstance()
                                : parameters[i].isAnnotationPresent(Connection.class) ? connection : rest.next();
                    }
                    try {
                        return method.invoke(type.getConstructor().newInstance(), values);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                }
            }
        }
        throw new NoSuchMethodException(operation);
    }

    public static void main(String[] args) throws Exception {
        ConnectionProvider<Object> provider = provider();
        if (args[0].equals("regions")) {
            for (Field field : provider.getClass().getDeclaredFields()) {
                if (field.isAnnotationPresent(OfValues.class)) {
                    for (Value value : field.getAnnotation(OfValues.class).value().getConstructor().newInstance().resolve()) {
                        System.out.println(value.getId());
                    }
                }
            }
            return;
        }
        Object connection = provider.connect();
        int status = 0;
        try {
            ConnectionValidationResult validation = provider.validate(connection);
            if (!validation.isValid()) {
                throw validation.getException();
            }
            System.out.println(call(connection, args[0], Arrays.copyOfRange(args, 1, args.length)));
        } catch (Throwable e) {
            System.err.println(e);
            status = 1;
        } finally {
            provider.disconnect(connection);
        }
        System.exit(status);
    }
}
