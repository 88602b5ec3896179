package unnamed;

/**
 * Settings handed through to the Play services base client; the telemetry client reads none of them.
 */
public final class ClientSettings {
}
