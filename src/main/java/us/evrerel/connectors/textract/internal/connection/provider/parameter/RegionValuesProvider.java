/*
 * Supplies the selectable values of the connection's region parameter from the AWS SDK's list of
 * known regions.
 */
package us.evrerel.connectors.textract.internal.connection.provider.parameter;

import java.util.Set;
import java.util.stream.Collectors;

import org.mule.runtime.api.value.Value;
import org.mule.runtime.extension.api.values.ValueBuilder;
import org.mule.runtime.extension.api.values.ValueProvider;
import org.mule.runtime.extension.api.values.ValueResolvingException;

import software.amazon.awssdk.regions.Region;

public class RegionValuesProvider implements ValueProvider {

    @Override
    public Set<Value> resolve() throws ValueResolvingException {
        // Each region's toString text serves as both the value and the display name, and
        // collecting into a Set leaves the list unordered.
        return Region.regions().stream().map(region -> ValueBuilder.newValue(region.toString()).withDisplayName(region.toString()).build()).collect(Collectors.toSet());
    }
}
