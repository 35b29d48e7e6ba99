package in.mpower.getactive.mapp.android.common.utils.multimedia;

/**
 * A utility class for or manipulating a width,height tuple. This class is designed to be an
 * immutable.
 */
public final class MediaResolution
{
    private final int width;
    private final int height;

    /**
     * Constructor for object.
     *
     * @param width  - The width of the resolution.
     * @param height - The height of the resolution.
     */
    public MediaResolution(int width, int height)
    {
        this.width = width;
        this.height = height;
    }

    /**
     * @return - The width of the resolution.
     */
    public int getWidth()
    {
        return this.width;
    }

    /**
     * @return - The height of the resolution.
     */
    public int getHeight()
    {
        return this.height;
    }

    /**
     * Compute a resolution that is scaled to bound the given resolution. The scaling factor should
     * be maintained as per the original resolution.
     *
     * @param bounds - The resolution to scale down to.
     * @return - The scaled resolution.
     */
    public MediaResolution scaleTo(MediaResolution bounds)
    {
        // Returning the same object is allowed because instances are immutable.
        if (bounds == null)
        {
            return this;
        }

        // Only the longer side is bounded and never enlarged; the other side follows the ratio,
        // and a square counts as portrait. Example with bounds 612x816: 1600x1200 gives 612x459,
        // 1200x1600 gives 612x816, and 400x300 stays 400x300.
        int newWidth = bounds.getWidth();
        int newHeight = bounds.getHeight();

        // in case, the resolution is landscape
        if (this.width > this.height)
        {
            newWidth = this.width > newWidth ? newWidth : this.width;
            newHeight = Math.round(this.height * ((newWidth * 1f) / this.width));
        }
        else
        {
            newHeight = this.height > newHeight ? newHeight : this.height;
            newWidth = Math.round(this.width * ((newHeight * 1f) / this.height));
        }
        return new MediaResolution(newWidth, newHeight);
    }

    /**
     * Analog for MediaResolution scaleTo(boundSize)
     */
    public MediaResolution scaleTo(int maxWidth, int maxHeight)
    {
        return this.scaleTo(new MediaResolution(maxWidth, maxHeight));
    }

    /**
     * Compare the current object with the given object. This can be used to verify whether the
     * input file matches maximum requirements. If the current file smaller than the given file, the
     * result is -1. If the resolution is equal, the result is 0. If the resolution is greater than
     * the given input resolution, 1 is returned.
     *
     * @param other - The resolution to compare with.
     * @return - -1, 0 or 1. Please read the above description.
     */
    public int compare(MediaResolution other)
    {
        if (other == null)
        {
            return 1;
        }

        if (other.getWidth() == this.width && other.getHeight() == this.height)
        {
            return 0;
        }
        else
        {
            // Returns -1 only when other is larger in both dimensions; larger in one and smaller
            // in the other yields 1.
            if (other.getWidth() > this.width && other.getHeight() > this.height)
            {
                return -1;
            }
            return 1;
        }
    }

    @Override
    public String toString()
    {
        return this.width + "*" + this.height;
    }
}
