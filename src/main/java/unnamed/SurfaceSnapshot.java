package unnamed;

/** Saved state of a surface. */
public final class SurfaceSnapshot {
  protected boolean vertical;
  
  /** Index of the first character. */
  public int startCharacter;
  
  public int sampleSize;
  
  /**
   * Filled in by getState() overrides along the surface hierarchy; fields nobody sets keep Java
   * defaults.
   */
  public int orientation;
  
  protected ScaledOrientation geometry;
  
  /** Bounding boxes for individual characters. */
  public MotionSnapshot boxData;
  
  /** Recognized characters. */
  public CharacterLine characters;
  
  protected ViewState layoutState;
  
  
}
