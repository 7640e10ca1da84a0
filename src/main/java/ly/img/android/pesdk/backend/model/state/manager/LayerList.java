package ly.img.android.pesdk.backend.model.state.manager;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Iterator;

import ly.img.android.pesdk.backend.model.state.AbsLayerSettings;
import ly.img.android.pesdk.backend.model.state.LayerListSettings;

/**
 * The Layer List.
 * the recycleable iterator is the main different to a java List.
 * <p>
 * This implementation don't work with {@link ArrayList#modCount} !
 */
public final class LayerList extends ArrayList<AbsLayerSettings> {
  private static final int REUSE_COUNT = 1000;
  private static final Itr[] reusePool = new Itr[REUSE_COUNT];

  public LayerList(final LayerListSettings layerListSettings) {
  }

  /**
   * Return the index of the most top layer. Attention: This won't return the number of layers!
   * So an empty layer list is equal to a {@code -1} return because the top layer is index {@code 0} and so on.
   *
   * @return the index of the topLayer
   */
  public int topLayerIndex() {
    // For example, three layers give index 2.
    return super.size() - 1;
  }

  @NonNull
  @Override
  public Iterator<AbsLayerSettings> iterator() {
    return obtainIterator();
  }

  public Itr obtainIterator() {
    // The pool is static and shared by every LayerList, so access is locked on the array itself.
    synchronized (reusePool) {
      for (int i = 0; i < REUSE_COUNT; i++) {
        Itr p = reusePool[i];
        if (p != null) {
          reusePool[i] = null;
          if (p.isRecycled) {
            // A pooled iterator is re-bound to this list and starts again at index 0.
            p.init(this);
            return p;
          }
        }
      }
    }
    return new Itr(this);
  }

  private static class Itr implements Iterator<AbsLayerSettings> {
    private volatile boolean isRecycled = false;
    private LayerList layerList = null;
    private int limit = 0;
    private int cursor = 0;

    Itr(final LayerList layerList) {
      init(layerList);
    }

    public void init(final LayerList layerList) {
      this.layerList = layerList;
      limit = layerList.size();
      cursor = 0;
    }

    @Override
    public boolean hasNext() {
      // The size is fixed when the iterator starts, so layers added during iteration are not
      // visited, and removing layers makes get() run past the end.
      if (cursor < limit) {
        return true;
      } else { // hasNext() should never call twice after checked to false
        // An iterator returns to the shared pool only when hasNext() reports the end, so leaving a
        // loop early never recycles it.
        recycle();
        return false;
      }
    }

    @SuppressWarnings("WeakerAccess")
    public void recycle() {
      if (!isRecycled) {
        synchronized (reusePool) {
          // This is set before the pool is scanned, so a full pool still marks the iterator
          // recycled and it is just dropped.
          isRecycled = true;
          layerList = null;
          for (int i = 0; i < REUSE_COUNT; i++) {
            if (reusePool[i] == null) {
              reusePool[i] = this;
              return;
            }
          }
          // To many iterations open at the same time
        }
      }
    }

    @Override
    public AbsLayerSettings next() { // returns null once the iterator has been recycled
      return layerList != null ? layerList.get(cursor++) : null;
    }
  }
}
