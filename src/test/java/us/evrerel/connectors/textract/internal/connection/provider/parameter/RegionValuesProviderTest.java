/*
 * Checks that the region values provider offers exactly the SDK's known region ids, each shown
 * with its id as display name.
 */
package us.evrerel.connectors.textract.internal.connection.provider.parameter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.mule.runtime.api.value.Value;

import software.amazon.awssdk.regions.Region;

class RegionValuesProviderTest {

    @Test
    void offersEveryRegionByItsId() throws Exception {
        Set<Value> values = new RegionValuesProvider().resolve();

        // Compared as sets, so the order of the offered values does not matter.
        assertEquals(Region.regions().stream().map(Region::id).collect(Collectors.toSet()),
                values.stream().map(Value::getId).collect(Collectors.toSet()));
        values.forEach(value -> assertEquals(value.getId(), value.getDisplayName()));
    }
}
