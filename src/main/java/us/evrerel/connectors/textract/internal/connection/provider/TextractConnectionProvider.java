package us.evrerel.connectors.textract.internal.connection.provider;

import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.connection.ConnectionValidationResult;
import org.mule.runtime.api.connection.PoolingConnectionProvider;
import org.mule.runtime.api.meta.ExpressionSupport;
import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Placement;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.mule.runtime.extension.api.annotation.values.OfValues;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import us.evrerel.connectors.textract.internal.connection.TextractConnection;
import us.evrerel.connectors.textract.internal.connection.provider.parameter.RegionValuesProvider;

/**
 * This class (as it's name implies) provides connection instances and the funcionality to disconnect and validate those
 * connections.
 * <p>
 * All connection related parameters (values required in order to create a connection) are declared in this provider.
 * <p>
 * This is a {@link PoolingConnectionProvider} which declares that connections resolved by this provider
 * will be pooled and reused.
 */
public class TextractConnectionProvider implements PoolingConnectionProvider<TextractConnection> {

    private final Logger LOGGER = LoggerFactory.getLogger(TextractConnectionProvider.class);

    /**
     * Passed unchanged to the AWS credentials in connect; expressions are allowed, so the value
     * can come from properties.
     */
    @Parameter
    @Expression(ExpressionSupport.SUPPORTED)
    @DisplayName("Access Key")
    @Placement(order = 1)
    @Summary("Access key provided by Amazon.")
    private String accessKey;

    @Parameter
    @Expression(ExpressionSupport.SUPPORTED)
    @DisplayName("Secret Key")
    @Placement(order = 2)
    @Summary("Secret key provided by Amazon.")
    private String secretKey;

    /**
     * If unset, us-east-1 is used. The offered values come from RegionValuesProvider, and order 5
     * places this field after both keys.
     */
    @OfValues(RegionValuesProvider.class)
    @Optional(defaultValue = "us-east-1")
    @Parameter
    @Expression(ExpressionSupport.SUPPORTED)
    @DisplayName("Region Endpoint")
    @Placement(order = 5)
    @Summary("Textract region endpoint.")
    private String region;

    /**
     * Only builds the client and sends no request, so wrong keys or a wrong region surface on the
     * first operation call, not here.
     */
    @Override
    public TextractConnection connect() throws ConnectionException {
        return new TextractConnection(region, accessKey, secretKey);
    }

    @Override
    public void disconnect(TextractConnection connection) {
        // Failures are logged and not rethrown, so releasing one connection cannot stop the pool
        // from releasing the rest.
        try {
            connection.invalidate();
        } catch (Exception e) {
            LOGGER.error("Error while disconnecting []: " + e.getMessage(), e);
        }
    }

    @Override
    public ConnectionValidationResult validate(TextractConnection connection) {
        return ConnectionValidationResult.success();
    }
}
