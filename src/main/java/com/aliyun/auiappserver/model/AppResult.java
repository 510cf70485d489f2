/*
 * Wraps a JSON response envelope holding an integer code, a message and a typed payload, and
 * judges success from the code alone.
 */
package com.aliyun.auiappserver.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AppResult<T> implements Serializable {

    @JsonProperty("code")
    public int code;
    @JsonProperty("msg")
    public String message;
    @JsonProperty("data")
    public T data;

    // Accepts the alternative "message" key, but only overrides when it carries text.
    @JsonProperty("message")
    public void setMessage(String message) {
        // If the "message" key is blank, the text from "msg" stays; if both keys carry text,
        // whichever key Jackson reads last wins.
        if (message != null && !message.trim().isEmpty()) {
            this.message = message;
        }
    }

    /**
     * Both 0 and 200 count as success; any other code, such as 500, is a failure.
     */
    public boolean isSuccess() {
        return code == 0 || code == 200;
    }
}
