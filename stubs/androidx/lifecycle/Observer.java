/* Stand-in for the host's bundled androidx.lifecycle.Observer (shipped in an AAR, not a jar). */
package androidx.lifecycle;

public interface Observer<T> {
    void onChanged(T value);
}
