/*
 * Builds and parses delimited AWS resource names. A name is made of ten parts, joined with "-" in
 * a fixed order: prefix, account, region, availability zone, environment, tenant, app, resource
 * type code, resource name and serial. ZSAWSResourceName holds the parts.
 * GenericNameGeneratorV1.getName reads them through the entity's Jackson map and joins them.
 * fromName splits a name back into a map and rebuilds the entity through
 * BaseCoreEntity.fromConfig. The AWSResourceType enum maps each short type code, such as "s3b", to
 * its constant in both directions.
 */
package com.obnero.aws;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import com.obnero.core.model.BaseCoreEntity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class ResourceNaming {


    /**
     * Mutable bean for the parts of one name. Jackson sees the resource type as its short code
     * string, so JSON, maps and parsed names all carry "s3b" rather than the enum.
     */
    public static class ZSAWSResourceName implements BaseCoreEntity {

        public String getAccountCode() {
            return accountCode;
        }

        public void setAccountCode(String accountCode) {
            this.accountCode = accountCode;
        }

        public String getRegionCode() {
            return regionCode;
        }

        public void setRegionCode(String regionCode) {
            this.regionCode = regionCode;
        }

        public String getAvailabilityZone() {
            return availabilityZone;
        }

        public void setAvailabilityZone(String availabilityZone) {
            this.availabilityZone = availabilityZone;
        }

        public String getEnvironmentCode() {
            return environmentCode;
        }

        public void setEnvironmentCode(String environmentCode) {
            this.environmentCode = environmentCode;
        }

        @JsonIgnore
        public AWSResourceType getAwsResourceTypeEnum() {
            return awsResourceType;
        }

        @JsonIgnore
        public void setAwsResourceTypeEnum(AWSResourceType awsResourceType) {
            this.awsResourceType = awsResourceType;
        }

        /**
         * This getter is the one Jackson and toMap use for the "awsResourceType" key. It returns
         * the short code, for example "s3b" for S3.
         */
        public String getAwsResourceType() {
            return awsResourceType.getName();
        }

        /**
         * Jackson calls this when reading JSON or a parsed name. A code with no matching enum
         * constant leaves the type null.
         */
        public void setAwsResourceType(String awsResourceType) {
            this.awsResourceType = AWSResourceType.fromName(awsResourceType);
        }

        public String getTenantCode() {
            return tenantCode;
        }

        public void setTenantCode(String tenantCode) {
            this.tenantCode = tenantCode;
        }

        public String getAppCode() {
            return appCode;
        }

        public void setAppCode(String appCode) {
            this.appCode = appCode;
        }

        public String getResourceName() {
            return resourceName;
        }

        public void setResourceName(String resourceName) {
            this.resourceName = resourceName;
        }

        public String getSerial() {
            return serial;
        }

        public void setSerial(String serial) {
            this.serial = serial;
        }


        /**
         * The defaults for prefix, zone and serial fill those name parts when a caller or the
         * factories never set them.
         */
        private String namingPrefix = "aws";

        private String accountCode;
        private String regionCode;
        private String availabilityZone = "00";

        private String environmentCode;

        private AWSResourceType awsResourceType;

        private String tenantCode;
        private String appCode;

        private String resourceName;
        private String serial = "01";

        @JsonIgnore
        public Map<String, Object> getAsMap() {
            return this.toMap();
        }

        public String getNamingPrefix() {
            return namingPrefix;
        }

        public void setNamingPrefix(String namingPrefix) {
            this.namingPrefix = namingPrefix;
        }

        //prepare s3 bucket name
        public static ZSAWSResourceName newS3Name(String resourceName, String appCode, String tenantCode, String environmentCode, String accountCode, String regionCode) {
            ZSAWSResourceName zsawsResourceName = new ZSAWSResourceName();
            zsawsResourceName.setAwsResourceTypeEnum(AWSResourceType.S3);
            zsawsResourceName.setAccountCode(accountCode);
            zsawsResourceName.setRegionCode(regionCode);
            zsawsResourceName.setEnvironmentCode(environmentCode);
            zsawsResourceName.setTenantCode(tenantCode);
            zsawsResourceName.setAppCode(appCode);
            zsawsResourceName.setResourceName(resourceName);
            return zsawsResourceName;
        }

        /**
         * Fills the same fields as newS3Name but sets the API Gateway type, whose code is "igw".
         * Prefix, zone and serial keep their defaults.
         */
        public static ZSAWSResourceName newApiGName(String resourceName, String appCode, String tenantCode, String environmentCode, String accountCode, String regionCode) {
            ZSAWSResourceName zsawsResourceName = new ZSAWSResourceName();
            zsawsResourceName.setAwsResourceTypeEnum(AWSResourceType.APIGateway);
            zsawsResourceName.setAccountCode(accountCode);
            zsawsResourceName.setRegionCode(regionCode);
            zsawsResourceName.setEnvironmentCode(environmentCode);
            zsawsResourceName.setTenantCode(tenantCode);
            zsawsResourceName.setAppCode(appCode);
            zsawsResourceName.setResourceName(resourceName);
            return zsawsResourceName;
        }

        /**
         * Creates a new generator on each call; the generator keeps no per-instance state.
         */
        public String generateName() {
            final GenericNameGeneratorV1 genericNamingCreatorV1 = new GenericNameGeneratorV1();
            return genericNamingCreatorV1.getName(this);
        }


    }

    /**
     * Each constant carries a numeric id and a three-letter code. The code, not the constant name,
     * is what appears in generated names.
     */
    public enum AWSResourceType {
        S3(1, "s3b"),
        IAMRole(2, "rol"),
        IAMPolicy(3, "pol"),
        APIGateway(4, "igw");
        /**
         * This raw map is keyed by the boxed int id. It is filled once in the static block below,
         * after all constants exist.
         */
        private static Map map = new HashMap<>();

        private static Map<String, AWSResourceType> awsResourceTypeStringMap = new HashMap<>();
        private final int value;
        private final String name;

        static {
            for (AWSResourceType awsResourceType : AWSResourceType.values()) {
                map.put(awsResourceType.value, awsResourceType);
            }

            for (AWSResourceType awsResourceType : AWSResourceType.values()) {
                awsResourceTypeStringMap.put(awsResourceType.name, awsResourceType);
            }

        }

        /**
         * Overloads the built-in valueOf(String). Returns null for an id with no constant, for
         * example 5.
         */
        public static AWSResourceType valueOf(int awsResourceType) {
            return (AWSResourceType) map.get(awsResourceType);
        }

        /**
         * Looks up by short code with an exact, case-sensitive match. It returns null for unknown
         * codes, so "S3B" gives null.
         */
        public static AWSResourceType fromName(String awsResourceType) {
            return awsResourceTypeStringMap.get(awsResourceType);
        }

        public int getValue() {
            return value;
        }

        /**
         * This field shadows the idea of Enum.name(): S3.getName() is "s3b" while S3.name() stays
         * "S3".
         */
        public String getName() {
            return name;
        }

        AWSResourceType(int value, String name) {
            this.value = value;
            this.name = name;
        }
    }

    /**
     * getName and fromName are meant to be inverses. Turning an entity into a name and back should
     * give the same parts.
     */
    public static abstract class AWSResourceNameGenerator<T extends ZSAWSResourceName> {

        public abstract String getName(T zsawsResourceName);

        public abstract T fromName(String name);

    }


    public static class GenericNameGeneratorV1 extends AWSResourceNameGenerator<ZSAWSResourceName> {

        /**
         * The order of this list fixes both where each part sits in a name and which part each
         * piece maps to when parsing. Each entry must match a Jackson property name of
         * ZSAWSResourceName.
         */
        private static List<String> nameComponentCodeList = new ArrayList<>();
        private static String nameComponentSeparator = "-";

        static {
            nameComponentCodeList.add("namingPrefix");
            nameComponentCodeList.add("accountCode");
            nameComponentCodeList.add("regionCode");
            nameComponentCodeList.add("availabilityZone");
            nameComponentCodeList.add("environmentCode");
            nameComponentCodeList.add("tenantCode");
            nameComponentCodeList.add("appCode");
            nameComponentCodeList.add("awsResourceType");
            nameComponentCodeList.add("resourceName");
            nameComponentCodeList.add("serial");
        }

        @Override
        public String getName(ZSAWSResourceName zsAWSResourceName) {
            // For each part code in order, this looks up the matching key in the entity's Jackson
            // map and casts the value to String.
            List<String> nameComponents = nameComponentCodeList.stream().map(nameComponent -> {
                Map<String, Object> zsAWSResourceNameAsMap = zsAWSResourceName.getAsMap();
                return (String) zsAWSResourceNameAsMap.get(nameComponent);
            }).collect(Collectors.toList());
            // String.join writes a null part as the text "null". With the defaults plus account
            // a0078, region use1, env prod, tenant tenant1, app sparkzs, type s3b and resource
            // bucket.tenantid, the result is
            // "aws-a0078-use1-00-prod-tenant1-sparkzs-s3b-bucket.tenantid-01".
            String awsResourceName = String.join(nameComponentSeparator, nameComponents);
            return awsResourceName;
        }

        @Override
        public ZSAWSResourceName fromName(String name) {
            // A null, empty or blank name is rejected before splitting.
            if (name == null || name.trim().equalsIgnoreCase(""))
                throw new IllegalArgumentException("name cannot be empty or null");
            // No part may itself contain "-", or the pieces shift against the part codes. Dots, as
            // in bucket.tenantid, pass through.
            String nameComponents[] = name.split("-");
            List<String> nameComponentList = Arrays.asList(nameComponents);
            // The assert only runs with assertions enabled. Without them, too few pieces fail
            // later with IndexOutOfBoundsException from get(i), and any extra pieces are ignored.
            assert nameComponentList.size() == nameComponentCodeList.size();
            Map<String, String> zsAWSResourceNameAsMap = new HashMap<String, String>();
            // Pairs piece i with part code i, so the map key is the part code and the value is the
            // text from the name.
            IntStream.range(0, nameComponentCodeList.size()).mapToObj(i -> {
                return new String[]{nameComponentCodeList.get(i), nameComponentList.get(i)};
            }).forEach(nameComponentCodePair -> {
                zsAWSResourceNameAsMap.put(nameComponentCodePair[0], nameComponentCodePair[1]);
            });


            // The string map goes through a Config and JSON, so Jackson builds the entity through
            // its setters. That turns "s3b" back into the S3 constant.
            Config zsAWSResourceNameAsConfig = ConfigFactory.parseMap(zsAWSResourceNameAsMap);
            return BaseCoreEntity.fromConfig(zsAWSResourceNameAsConfig, ZSAWSResourceName.class);
        }
    }

    /**
     * Reads a sample JSON file from a path relative to the working directory, not the inline json
     * string. It then prints the parsed entity and its name, and regenerates the name from the
     * parsed entity to show that the round trip matches.
     */
    public static void main(String[] args) {

        String json = "{\n" +
                "  \"accountCode\": \"a0078\",\n" +
                "  \"regionCode\": \"use1\",\n" +
                "  \"environmentCode\": \"prod\",\n" +
                "  \"tenantCode\": \"tenant1\",\n" +
                "  \"appCode\": \"sparkzs\",\n" +
                "  \"resourceName\": \"bucket.tenantid\",\n" +
                "  \"awsResourceType\": \"s3b\"\n" +

                "}";
        File file = new File("src/test/data/awsresourcenaming/sample1.json");
        final GenericNameGeneratorV1 genericNamingCreatorV1 = new GenericNameGeneratorV1();

        Config config = ConfigFactory.parseFile(file);
        ZSAWSResourceName zsawsResourceName = BaseCoreEntity.fromConfig(config, ZSAWSResourceName.class);

        String name = genericNamingCreatorV1.getName(zsawsResourceName);
        ZSAWSResourceName zsawsResourceName1 = genericNamingCreatorV1.fromName(name);
        System.out.println(zsawsResourceName1.toJson());
        System.out.println(name);
        System.out.println(genericNamingCreatorV1.getName(zsawsResourceName1));

    }
}
