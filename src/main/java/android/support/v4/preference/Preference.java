package android.support.v4.preference;

/**
 * Only a type here, for OnDependencyChangeListener.
 */
public class Preference {
}
