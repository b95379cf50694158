package routing;

/** An image of the map for zoom factors from zoom on. */
public class ZoomLevel {

    public final float zoom;
    public final String imageUrl;

    public ZoomLevel(float zoom, String imageUrl) {
        this.zoom = zoom;
        this.imageUrl = imageUrl;
    }
}
