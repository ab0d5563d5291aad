/*
 * Lists the kinds of service a request can be, such as interview calls or interpreter requests.
 */
package com.galtevex.weyiandroid.libs;

public enum ServiceType {
    InterviewCandidate, InterviewCall, InterpreterNeeded, DPTRequest
}
