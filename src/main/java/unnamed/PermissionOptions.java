package unnamed;

/**
 * Options of the permission role. The handler keeps none of them: it reads the system each time.
 */
public final class PermissionOptions {
}
