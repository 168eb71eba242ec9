package com.milerel.webutils.request;

import java.util.HashMap;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class ClockServiceRequest extends ServiceRequest {
    private String type;
    private String ip;
    private Integer port;
    private String userName;
    private String password;
    /**
     * Passed to the clock's transactions query as they are.
     */
    private HashMap<String, String> queryParams;
}
