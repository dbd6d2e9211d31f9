import java.util.Vector;

/**
 * A directional displacement on the grid.
 * Each offset represents a step (dx, dy) from a starting point.
 */
public final class Offset {
  /** Column offset */
  public int column;
  public int row;

  /**
   * Creates an offset with the given column and row deltas.
   */
  public Offset(int dx, int dy) {
    column = dx;
    row = dy;
  }

  /** Pre-built cache of ray templates, indexed by distance minus one (distances 1 to 6) */
  private static Vector[] directionCache = new Vector[6];

  /**
   * Builds a ray (a sequence of offsets) from the origin to the given destination.
   * 
   * @param dx         Target column offset
   * @param dy         Target row offset
   * @param horizontal If true, move horizontally first then vertically; otherwise vertically first
   * @return Vector of Offset items forming the ray path
   */
  private static Vector buildRay(int dx, int dy, boolean horizontal) {
    // A zero delta counts as positive, so a purely horizontal or vertical ray still gets a valid
    // sign for the unused axis.
    int sx = (dx < 0) ? -1 : 1;
    int sy = (dy < 0) ? -1 : 1;
    int adx = Math.abs(dx);
    int ady = Math.abs(dy);
    Vector ray = new Vector();

    if (horizontal) {
      // Horizontal first, then vertical
      for (int i = 1; i <= adx; i++)
        ray.addElement(new Offset(sx * i, 0));
      // The second leg keeps the first axis at its full offset, so the path turns a corner instead
      // of restarting at the origin. For example, buildRay(2, 1, true) gives (1,0), (2,0), (2,1).
      for (int i = 1; i <= ady; i++)
        ray.addElement(new Offset(dx, sy * i));
    } else {
      // Vertical first, then horizontal
      for (int i = 1; i <= ady; i++)
        ray.addElement(new Offset(0, sy * i));
      for (int i = 1; i <= adx; i++)
        ray.addElement(new Offset(sx * i, dy));
    }
    return ray;
  }

  /**
   * Pre-computes ray templates for all range distances.
   * For each distance N, builds a Vector of Vector&lt;Offset&gt;
   * containing all possible ray paths at that distance.
   */
  public static void initCache() {
    // Distance n has Manhattan length n. Slot i holds 4 axis rays plus 8 for each j in 1..n-1, so
    // 4 + 8(n-1) rays; n = 3 gives 20.
    for (int i = 0; i < 6; i++) {
      int n = i + 1;
      Vector raySet = new Vector();
      
      // 4 axis-aligned rays
      raySet.addElement(buildRay(n, 0, true));
      raySet.addElement(buildRay(-n, 0, true));
      raySet.addElement(buildRay(0, n, true));
      raySet.addElement(buildRay(0, -n, true));
      
      // 8 rays to non-axis-aligned destinations along each edge
      for (int j = 1; j < n; j++) {
        int dx = j;
        int dy = n - j;
        
        // Destinations with a positive row offset
        raySet.addElement(buildRay(dx, dy, true));
        raySet.addElement(buildRay(dx, dy, false));
        raySet.addElement(buildRay(-dx, dy, true));
        raySet.addElement(buildRay(-dx, dy, false));
        
        // Destinations with a negative row offset
        raySet.addElement(buildRay(dx, -dy, true));
        raySet.addElement(buildRay(dx, -dy, false));
        raySet.addElement(buildRay(-dx, -dy, true));
        raySet.addElement(buildRay(-dx, -dy, false));
      }
      // This must run before getRays; otherwise the slot is null and getRays throws.
      directionCache[i] = raySet;
    }
  }

  /**
   * Gets translated ray templates from the cache for a given origin position.
   * Each stored ray is translated by (dx, dy) to produce actual offsets.
   * 
   * @param range Index into the cache (distance minus one)
   * @param dx    Origin column offset
   * @param dy    Origin row offset
   * @return Vector of Vector&lt;Offset&gt; containing absolute offset paths
   */
  public static Vector getRays(int range, int dx, int dy) {
    // range must be 0 to 5, so this is the distance minus one.
    Vector cached = directionCache[range];
    Vector result = new Vector();
    
    // The cached templates are copied with the origin added, so callers never mutate them.
    for (short i = 0; i < cached.size(); i++) {
      Vector ray = (Vector) cached.elementAt(i);
      Vector translated = new Vector();
      for (short j = 0; j < ray.size(); j++) {
        Offset o = (Offset) ray.elementAt(j);
        translated.addElement(new Offset(o.column + dx, o.row + dy));
      }
      result.addElement(translated);
    }
    return result;
  }

  /**
   * Checks every cell along a ray with the handler.
   * A ray is valid only if the handler accepts every cell it traverses;
   * a null handler accepts nothing. The handler is told whether each cell
   * is the last one of the ray.
   * 
   * @param ray Vector of Offset items representing the ray path
   * @return true if all cells along the ray are accepted
   */
  private static boolean allValid(Vector ray, Controller handler,
      int structureType) {
    for (short i = 0; i < ray.size(); i++) {
      // The last-cell flag lets the handler treat the endpoint differently from the cells passed
      // through.
      if (handler == null
          || !handler.isCellFree(((Offset) ray.elementAt(i)).toCell(),
              i == ray.size() - 1, structureType))
        return false;
    }
    return true;
  }

  /**
   * Filters a vector of rays, keeping only those where every cell passes
   * the handler's test.
   * 
   * @param rays          Vector of ray paths (Vector&lt;Offset&gt;)
   * @param handler       Handler for cell checks
   * @param structureType Value passed on to the handler's checks
   * @return Vector containing only the valid ray paths
   */
  public static Vector filterValid(Vector rays, Controller handler,
      int structureType) {
    Vector filtered = new Vector();
    Object firstFailedRay = null;
    
    // Ray order is preserved. A null handler rejects every ray, because every cached ray has at
    // least one cell.
    for (short i = 0; i < rays.size(); i++) {
      Vector ray = (Vector) rays.elementAt(i);
      if (allValid(ray, handler, structureType))
        filtered.addElement(ray);
    }
    return filtered;
  }

  /**
   * Cuts each ray so that only the cells after the given target cell remain.
   * A ray that does not contain the target cell becomes empty.
   * 
   * @param rays   Vector of ray paths (Vector&lt;Offset&gt;)
   * @param targetX Target column to cut at
   * @param targetY Target row to cut at
   * @return Vector containing the cut ray paths
   */
  public static Vector truncateAfter(Vector rays, int targetX, int targetY) {
    Vector truncated = new Vector();
    for (short i = 0; i < rays.size(); i++) {
      Vector ray = (Vector) rays.elementAt(i);
      Vector cut = new Vector();
      for (int j = 0; j < ray.size(); j++) {
        Offset o = (Offset) ray.elementAt(j);
        // Only the first match counts. The loop over k copies the elements after index j up to the
        // end; the upper test never excludes anything.
        if (o.column == targetX && o.row == targetY) {
          int from = j + 1;
          int remaining = ray.size() - j - 1;
          for (int k = 0; k < ray.size(); k++) {
            if (k >= from && k <= from + remaining)
              cut.addElement(ray.elementAt(k));
          }
          break;
        }
      }
      // A ray is kept as an empty vector even when it lacks the target, so the output stays
      // index-aligned with the input.
      truncated.addElement(cut);
    }
    return truncated;
  }

  /**
   * Converts this offset to a Cell (column, row pair).
   */
  public final Cell toCell() {
    return new Cell(column, row);
  }
}
