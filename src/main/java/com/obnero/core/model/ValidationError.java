/*
 * One validation failure: a numeric code, a message and optional extra properties held as a
 * Typesafe Config. Jackson does not see the Config itself. It sees the properties only as the
 * concise JSON string of additionalPropsValue, which is parsed back into a Config on read.
 */
package com.obnero.core.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigRenderOptions;

public class ValidationError {

    private long errorCode;
    private String message;

    public ValidationError() {
        //empty constructor
    }

    public ValidationError(long errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    /**
     * The field initializer has already set an empty Config when this() returns, so the value
     * passed in here replaces it.
     */
    public ValidationError(long errorCode, String message, Config additionalProps){
        this(errorCode,message);
        this.additionalProps = additionalProps;
    }

    public long getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(long errorCode) {
        this.errorCode = errorCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Starts as an empty Config, so getAdditionalPropsValue renders "{}" when no properties were
     * given.
     */
    private Config additionalProps = ConfigFactory.empty();

    @JsonIgnore
    public Config getAdditionalProps() {
        return additionalProps;
    }

    @JsonIgnore
    public void setAdditionalProps(Config additionalProps) {
        this.additionalProps = additionalProps;
    }

    public String getAdditionalPropsValue(){
        return this.additionalProps.root().render(ConfigRenderOptions.concise());
    };

    /**
     * Parses the text as HOCON or JSON. Text that does not parse makes the Typesafe library throw
     * a ConfigException.
     */
    public void setAdditionalPropsValue(String additionalProps){
        this.additionalProps = ConfigFactory.parseString(additionalProps);
    }

    @JsonIgnore
    public <T> T getAdditionalProps(Class<T> clazz) {
        return BaseCoreEntity.fromConfig(additionalProps,clazz);
    }
}
