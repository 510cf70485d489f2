/*
 * Empty final class that declares no fields, methods or state.
 */
package com.aliyun.interaction.app;

public final class LiveEndedActivity$$ExternalSyntheticBackportWithForwarding0 {
}
