/* Stand-in for the release shrinker's name of the MutableLiveData that holds an operation's state. */
package androidx.lifecycle;

public class c0_2 extends MutableLiveData<Object> {
    public void f(Object state) {
        postValue(state);
    }
}
