/*
 * Tests AWS resource naming: factory methods build hyphen-joined names,
 * GenericNameGeneratorV1.fromName parses a name back into its components and type, and
 * ResourceNaming.main prints output that is captured here. One S3 name is both the expected
 * builder output and the parser input, so building and parsing are checked against each other.
 */
package com.obnero.aws;

import com.obnero.aws.ResourceNaming.AWSResourceType;
import com.obnero.aws.ResourceNaming.GenericNameGeneratorV1;
import com.obnero.aws.ResourceNaming.ZSAWSResourceName;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

public class ResourceNamingTest {

    /**
     * Ten hyphen-separated parts: prefix, account, region, zone, environment, tenant, app, type
     * code s3b, resource name and serial; the resource name may itself hold a dot.
     */
    private static final String S3_NAME = "aws-a0078-use1-00-prod-tenant1-sparkzs-s3b-bucket.tenantid-01";

    @Test
    public void buildsTenPartNamesFromFactoryMethods() {
        // Arguments run resource name, app, tenant, environment, account, region; the factory
        // supplies zone 00 and serial 01 itself.
        assertEquals(S3_NAME, ZSAWSResourceName.newS3Name("bucket.tenantid", "sparkzs", "tenant1", "prod", "a0078", "use1").generateName());
        assertEquals("aws-a0078-use1-00-prod-tenant1-sparkzs-igw-api-01",
                ZSAWSResourceName.newApiGName("api", "sparkzs", "tenant1", "prod", "a0078", "use1").generateName());
    }

    @Test
    public void parsesNameBackToComponentsAndType() {
        ZSAWSResourceName parsed = new GenericNameGeneratorV1().fromName(S3_NAME);
        assertEquals(AWSResourceType.S3, parsed.getAwsResourceTypeEnum());
        assertArrayEquals(new String[]{"aws", "a0078", "use1", "00", "prod", "tenant1", "sparkzs", "bucket.tenantid", "01"},
                new String[]{parsed.getNamingPrefix(), parsed.getAccountCode(), parsed.getRegionCode(), parsed.getAvailabilityZone(),
                        parsed.getEnvironmentCode(), parsed.getTenantCode(), parsed.getAppCode(), parsed.getResourceName(), parsed.getSerial()});
        assertEquals(S3_NAME, parsed.generateName());
    }

    @Test
    public void emptyOrNullNameIsRejected() {
        assertThrows(IllegalArgumentException.class, () -> new GenericNameGeneratorV1().fromName(" "));
        assertThrows(IllegalArgumentException.class, () -> new GenericNameGeneratorV1().fromName(null));
    }

    @Test
    public void mainPrintsParsedEntityThenNameTwice() {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Swap System.out for a buffer; the finally block restores it even if main throws.
        System.setOut(new PrintStream(buffer, true));
        try {
            ResourceNaming.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // \\R matches any line break, so the platform's line separator does not matter.
        String[] lines = new String(buffer.toByteArray(), StandardCharsets.UTF_8).split("\\R");
        assertArrayEquals(new String[]{new GenericNameGeneratorV1().fromName(S3_NAME).toJson(), S3_NAME, S3_NAME}, lines);
    }
}
