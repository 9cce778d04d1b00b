// Stand-in for androidx.recyclerview's prefetch task (not on the class path; only a dead kind of MessageComparator uses it).
package recycler;

/** A prefetch task of a list view: the view, whether it is urgent, its weight and its distance. */
public final class RecyclerTask {
    public Object recyclerView;
    public boolean urgent;
    public int weight;
    public int distance;
}
