/*
 * Round-trips a resource name entity through its map, Config and JSON forms, and reads a Config
 * that holds an extra key back into an equal entity.
 */
package com.obnero.core.model;

import com.obnero.aws.ResourceNaming.ZSAWSResourceName;
import com.typesafe.config.Config;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

public class BaseCoreEntityTest {

    @Test
    public void entityGoesThroughMapJsonAndConfigAndBack() {
        ZSAWSResourceName name = ZSAWSResourceName.newS3Name("bucket", "app", "tenant1", "prod", "a0078", "use1");
        // The map carries the type as its short code, not as the enum name.
        assertEquals("s3b", name.toMap().get("awsResourceType"));
        assertEquals("tenant1", name.toMap().get("tenantCode"));

        Config config = name.toConfig();
        assertEquals("bucket", config.getString("resourceName"));
        ZSAWSResourceName back = BaseCoreEntity.fromConfig(config.withValue("unknownKey", config.getValue("serial")), ZSAWSResourceName.class);
        assertEquals(name.toJson(), back.toJson());
    }
}
