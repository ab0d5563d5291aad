/*
 * Lists the lifecycle states of a service request, from requested through completed or failed.
 */
package com.galtevex.weyiandroid.libs;

enum ServiceState{
        ServiceStateRequested,
        ServiceStateProcessing,
        ServiceStateCompleted,
        ServiceStateFailed
}
