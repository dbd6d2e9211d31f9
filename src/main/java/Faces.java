/**
 * Primary/secondary, tertiary/quaternary and panel/overlay are the opposite face pairs of a piece.
 */
public final class Faces {
    /**
     * The six faces of a piece, each created along with the set; panel is the face on top.
     */
    Face primary = new Face();
    public Face secondary = new Face();
    Face tertiary = new Face();
    Face quaternary = new Face();
    public Face panel = new Face();
    Face overlay = new Face();
}
