/*
 * Callback that receives a dependency preference and whether its dependents should be disabled.
 */
package android.support.v4.preference;

interface OnDependencyChangeListener {
    void onDependencyChanged(Preference dependency, boolean disableDependent);
}
