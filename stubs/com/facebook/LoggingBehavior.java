/* Stand-in for the Facebook SDK's LoggingBehavior: the kinds of SDK output that can be turned on. */
package com.facebook;

public enum LoggingBehavior {
    APP_EVENTS
}
