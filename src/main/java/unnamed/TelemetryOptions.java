package unnamed;

/**
 * Options of the telemetry client; they add nothing to the service request bundle.
 */
public final class TelemetryOptions {
}
