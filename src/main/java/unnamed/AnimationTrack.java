/*
 * Samples position, rotation and scale keyframes at a given frame and applies the results to its
 * target scene objects. Each key array holds groups of four ints, a time followed by x, y and z,
 * in ascending time order. Values between keys are linearly interpolated in 12-bit fixed point,
 * and frames outside the key range take the first or last key. Only the translation can have its
 * axes negated, chosen by an orientation code.
 */
package unnamed;

public final class AnimationTrack 
  {
  /**
   * setTargets replaces the array with one target; applyKeyframe does nothing while it is null.
   */
  public SceneObject[]  targets;
  public int[]          positionKeys, rotationKeys, scaleKeys; 

  private AnimationTrack(byte foo)
    {
    }
  
  public AnimationTrack()
    {
    this((byte)1);
    }

  public final void setTargets(SceneObject target) 
    {
    targets = new SceneObject[1];
    targets[0] = target;
    }

  public final void applyKeyframe(int frame, byte orientation) 
    {
    if (targets == null) return;
    
    int k, x, y, z, size;
    int i, j, n;
    i = j = n = 0;

    if (positionKeys != null) 
      {
      k = size = positionKeys.length - 1;
      // Steps back from the last key's time to the last key earlier than frame, stopping at index
      // 0. With key times 0, 10 and 20 and frame 15, k goes from 8 to 4.
      for (k -= 3; k > 0 && positionKeys[k] >= frame; k -= 4);
      // Either frame is past the last key, so k never moved, or frame is at or before the first
      // key; that key's values are used unchanged.
      if (k == size - 3 || positionKeys[k] >= frame) 
        {
        x = positionKeys[k + 1];
        y = positionKeys[k + 2];
        z = positionKeys[k + 3];
        } 
      else 
        {
        // Fraction of the way to the next key, scaled by 4096: frame 15 between times 10 and 20
        // gives (5 << 12) / 10 = 2048, the midpoint. Adjacent key times must differ, or the
        // division throws, and n times a value difference must fit in an int.
        n = (frame - positionKeys[k] << 12) / (positionKeys[k + 4] - positionKeys[k]);
        x = positionKeys[k + 1] + (n * (positionKeys[k + 4 + 1] - positionKeys[k + 1]) >> 12);
        y = positionKeys[k + 2] + (n * (positionKeys[k + 4 + 2] - positionKeys[k + 2]) >> 12);
        z = positionKeys[k + 3] + (n * (positionKeys[k + 4 + 3] - positionKeys[k + 3]) >> 12);
        }
      
      // Bit 1 negates x, bit 2 negates y and bit 4 negates z; for example, 5 negates x and z.
      switch (orientation) 
        {
        case 1: // 0 0 1
          for (i = targets.length - 1; i >= 0; i--) 
            {
            targets[i].translate(-x, y, z);
            }
          break;          
        case 2: // 0 1 0
          for (i = targets.length - 1; i >= 0; i--) 
            {
            targets[i].translate(x, -y, z);
            }
          break;
        case 3: // 0 1 1
          for (i = targets.length - 1; i >= 0; i--) 
            {
            targets[i].translate(-x, -y, z);
            }
          break;
        case 4: // 1 0 0
          for (i = targets.length - 1; i >= 0; i--) 
            {
            targets[i].translate(x, y, -z);
            }
          break;
        case 5: // 1 0 1
          for (i = targets.length - 1; i >= 0; i--) 
            {
            targets[i].translate(-x, y, -z);
            }
          break;
        case 6: // 1 1 0
          for (i = targets.length - 1; i >= 0; i--) 
            {
            targets[i].translate(x, -y, -z);
            }
          break;
        case 7: // 1 1 1
          for (i = targets.length - 1; i >= 0; i--) 
            {
            targets[i].translate(-x, -y, -z);
            }
          break;
        default:  // 0 0 0
          for (i = targets.length - 1; i >= 0; i--) 
            {
            targets[i].translate(x, y, z);
            }
          break;
        }
      } 
    // Rotation and scale are applied as sampled; the orientation code affects only translation.
    if (rotationKeys != null) 
      {
      k = size = rotationKeys.length - 1;
      for (k -= 3; k > 0 && rotationKeys[k] >= frame; k -= 4);
      if (k == size - 3 || rotationKeys[k] >= frame) 
        {
        x = rotationKeys[k + 1];
        y = rotationKeys[k + 2];
        z = rotationKeys[k + 3];
        } 
      else 
        {
        n = (frame - rotationKeys[k] << 12) / (rotationKeys[k + 4] - rotationKeys[k]);
        x = rotationKeys[k + 1] + (n * (rotationKeys[k + 4 + 1] - rotationKeys[k + 1]) >> 12);
        y = rotationKeys[k + 2] + (n * (rotationKeys[k + 4 + 2] - rotationKeys[k + 2]) >> 12);
        z = rotationKeys[k + 3] + (n * (rotationKeys[k + 4 + 3] - rotationKeys[k + 3]) >> 12);
        }
      for (j = targets.length - 1; j >= 0; j--) 
        {
        targets[j].rotate(x, y, z);
        }
      }
    if (scaleKeys != null) 
      {
      k = size = scaleKeys.length - 1;
      for (k -= 3; k > 0 && scaleKeys[k] >= frame; k -= 4);
      if (k == size - 3 || scaleKeys[k] >= frame) 
        {
        x = scaleKeys[k + 1];
        y = scaleKeys[k + 2];
        z = scaleKeys[k + 3];
        } 
      else 
        {
        n = (frame - scaleKeys[k] << 12) / (scaleKeys[k + 4] - scaleKeys[k]);
        x = scaleKeys[k + 1] + (n * (scaleKeys[k + 4 + 1] - scaleKeys[k + 1]) >> 12);
        y = scaleKeys[k + 2] + (n * (scaleKeys[k + 4 + 2] - scaleKeys[k + 2]) >> 12);
        z = scaleKeys[k + 3] + (n * (scaleKeys[k + 4 + 3] - scaleKeys[k + 3]) >> 12);
        }
      for (i = targets.length - 1; i >= 0; i--) 
        {
        targets[i].scale(x, y, z);
        }
      }
    } // applyKeyframe

  /**
   * Largest last-key time across the three arrays, read four places from the end; a missing array
   * counts as 0.
   */
  public final int getDuration() 
    {
    int t0 = positionKeys == null ? 0 : positionKeys[positionKeys.length - 1 - 3];
    int t1 = rotationKeys == null ? 0 : rotationKeys[rotationKeys.length - 1 - 3];
    int t2 = scaleKeys == null ? 0 : scaleKeys[scaleKeys.length - 1 - 3];
    t0 = t0 > t1 ? t0 : t1;
    return t0 > t2 ? t0 : t2;
    }

  } // AnimationTrack
