/*
 * Loads a model from an .m3g resource, splits its scene graph into normal and overlay node lists,
 * and plays and draws any keyframe animation it holds. Loading sorts each node by whether a
 * submesh material has a pure-green specular color, and detaches meshes from unanimated groups so
 * each keeps its composite transform. update turns timer ticks into an animation time, and the two
 * render methods apply that time with animate just before each draw, using the world matrix from
 * the inherited render state. applyTextures later rewrites every submesh appearance with shared
 * polygon, compositing and material objects, and picks textures by mesh user ID. Copies share the
 * loaded nodes but keep their own playback state.
 */
package unnamed;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.KeyframeSequence;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Material;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.SkinnedMesh;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

public final class AnimatedModel extends Entity 
  {
  /**
   * Times use the keyframe-sequence units of the file: setFrameRange multiplies caller frame
   * numbers by 100 and getFrame divides by 100. frameCount is the longest keyframe duration found
   * while loading, and zero means the model is drawn static.
   */
  private int frameCount, startFrame, endFrame, currentTime;
  /**
   * Timer value (ticks times 100) at which playback from startFrame began; -1 means the next
   * update restarts timing from its own time.
   */
  private long startTime;
  private boolean playing;
  /**
   * 2 repeats the range from startFrame once currentTime passes endFrame; any other value stops at
   * endFrame.
   */
  private byte loopMode;
  
  /**
   * Scratch transform shared by all instances, refilled from the render state at the start of each
   * render call.
   */
  private static Transform worldTransform = new Transform();
  private static float[] worldMatrix = new float[16];  

  private Node[] nodes; // meshes drawn opaque with back-face culling
  private Node[] overlayNodes; // meshes marked by a green specular color, drawn blended without culling
  public Mesh mesh; // the first mesh added
  
  /**
   * Created once by initStaticState and shared by every instance's appearances, so changing one
   * changes how all models draw.
   */
  private static PolygonMode normalPolygonMode, overlayPolygonMode;
  private static CompositingMode overlayCompositingMode;
  private static Material highlightMaterial;
  
  /**
   * Loading failures are swallowed inside loadModel, leaving both node lists null so the render
   * methods draw nothing.
   */
  public AnimatedModel(String name, int id) 
    {
    super();
    initStaticState();
    loadModel(name);
    super.index = id;
    }

  /**
   * The node arrays are copied by reference, so a copy draws the same Node objects; each render
   * call animates a node right before drawing it, which lets copies show different frames of the
   * shared nodes.
   */
  private AnimatedModel(AnimatedModel base) 
    {
    super(base);
    initStaticState();    
    super.index = base.index;
    this.nodes = base.nodes;
    this.overlayNodes = base.overlayNodes;
    this.mesh = base.mesh;
    this.parent = base.parent;
    super.flags = base.flags; 
    this.frameCount = base.frameCount;
    this.startFrame = base.startFrame;
    this.endFrame = base.endFrame;
    this.currentTime = base.currentTime;
    this.startTime = base.startTime; 
    this.playing = base.playing;
    this.loopMode = base.loopMode;
    }
  
  /**
   * The null checks make each setup run only on the first construction; later calls leave the
   * shared objects as they are.
   */
  private static void initStaticState() 
    {
    if (normalPolygonMode == null) 
      {
      normalPolygonMode = new PolygonMode();
      normalPolygonMode.setCulling(PolygonMode.CULL_BACK);
      normalPolygonMode.setShading(PolygonMode.SHADE_SMOOTH);
      }
    
    if (overlayPolygonMode == null) 
      {
      overlayPolygonMode = new PolygonMode();
      overlayPolygonMode.setCulling(PolygonMode.CULL_NONE);
      overlayPolygonMode.setShading(PolygonMode.SHADE_SMOOTH);
      }
    
    if (overlayCompositingMode == null) 
      {
      overlayCompositingMode = new CompositingMode();
      // Overlay parts blend by alpha and are depth-tested but write no depth, so they never hide
      // geometry drawn after them.
      overlayCompositingMode.setBlending(CompositingMode.ALPHA);
      overlayCompositingMode.setDepthTestEnable(true);
      overlayCompositingMode.setDepthWriteEnable(false);
      }
    
    if (highlightMaterial == null) 
      {
      highlightMaterial = new Material();
      highlightMaterial.setShininess(0);
      highlightMaterial.setColor(Material.AMBIENT, 0x888899);
      highlightMaterial.setColor(Material.DIFFUSE, 0xFFFFFF);
      highlightMaterial.setColor(Material.EMISSIVE, 0);
      highlightMaterial.setColor(Material.SPECULAR, 0);
      }
    }
  
  /**
   * Handles World roots through their direct children and treats top-level Groups the same way,
   * skipping every other loaded object.
   */
  private void loadModel(String name) 
    {
    try {
    Object3D[] objects;
    objects = Loader.load(ResourceLoader.open(name + ".m3g"), 0);
    Node node;
    
    for(int i = 0; i < objects.length; ++i)
      {
      if(objects[i] instanceof World) 
        {
        World world = (World) objects[i];
        
        for (int j = 0; j < world.getChildCount(); ++j) 
          {
          Node loadedNode = world.getChild(j);
          
          System.out.println("||| " + loadedNode);
          
          // Longest keyframe duration in this subtree; zero means it has no animation, so its
          // meshes can be flattened out of the group.
          int duration = maxDuration(loadedNode, 0);
          if(loadedNode instanceof Group) 
            {
            if (duration == 0) 
              {
              for (int m = 0; m < ((Group) loadedNode).getChildCount(); ++m) 
                {
                // groups without animation: meshes are detached and keep their composite transform
                if ((node = ((Group) loadedNode).getChild(m)) instanceof Mesh) 
                  {
                  // The composite transform is read before removeChild, while the mesh still has
                  // its parent chain; setting it after detachment keeps the mesh in the same
                  // place.
                  Transform transform = new Transform();
                  node.getCompositeTransform(transform);
                  ((Group) loadedNode).removeChild(node);
                  --m; // the next child moved down to m
                  node.setTransform(transform);
                  addNode(node);
                  }
                }
              } 
            else // animated: added whole 
              {
              addNode(loadedNode);
              // frameCount ends as the maximum over all animated nodes; for example, subtrees
              // lasting 40 and 120 give 120.
              frameCount = frameCount < duration ? duration : frameCount;
              }
            } 
          else if(loadedNode instanceof Mesh) 
            {
            addNode(loadedNode);
            frameCount = frameCount < duration ? duration : frameCount;
            }
          }
        } 
      else if (objects[i] instanceof Group) 
        {
        // groups without animation: meshes are detached and keep their composite transform
        int duration;
        if (  (duration = maxDuration((Group) objects[i], 0)) == 0) 
          {
          for (int j = 0; j < ((Group) objects[i]).getChildCount(); ++j) 
            {
            if ((node = ((Group) objects[i]).getChild(j)) instanceof Mesh) 
              {
              Transform transform = new Transform();
              node.getCompositeTransform(transform);
              ((Group) objects[i]).removeChild(node);
              --j; // the next child moved down to j
              node.setTransform(transform);
              addNode(node);
              }
            }
          } 
        else // animated: added whole 
          {
          addNode((Group) objects[i]);
          frameCount = frameCount < duration ? duration : frameCount;
          }
        }
      }
    if(frameCount != 0) 
      {
      if(Config.debug) System.out.println("\tANIMATION FOUND: " + frameCount + " frames");
      startFrame = 0;
      endFrame = frameCount;
      currentTime = 0;
      // -1 makes the first update take its own timer value as the start, so playback begins at
      // time 0 from then.
      startTime = -1;
      playing = true;
      loopMode = 2; // repeat the range
      }
    } catch (Exception e) 
      {
      // Any failure, such as a missing resource, discards both node lists; mesh and frameCount may
      // keep values set before the failure.
      nodes = null;
      overlayNodes = null;
      }
    }

  /**
   * Each add copies the chosen array into one a slot longer, and the order of adds becomes the
   * draw order.
   */
  private void addNode(Node node) 
    {
    // The first Mesh passed here becomes the public mesh; Groups are never chosen, even when they
    // hold meshes.
    if (mesh == null && node instanceof Mesh) mesh = (Mesh) node;
    // The green-specular test must run here at load time, because applyAppearance later replaces
    // every material and removes that marker.
    if (hasHighlight(node)) 
      {
      if (overlayNodes == null) 
        {
        overlayNodes = new Node[1];
        overlayNodes[0] = node;
        } 
      else 
        {
        Node[] newNodes = new Node[overlayNodes.length + 1];
        System.arraycopy(overlayNodes, 0, newNodes, 0, overlayNodes.length);
        newNodes[overlayNodes.length] = node;
        overlayNodes = newNodes;
        }
      } 
    else 
      {
      if (nodes == null) 
        {
        nodes = new Node[1];
        nodes[0] = node;
        } 
      else 
        {
        Node[] newNodes = new Node[nodes.length + 1];
        System.arraycopy(nodes, 0, newNodes, 0, nodes.length);
        newNodes[nodes.length] = node;
        nodes = newNodes;
        }
      }
    }

  /**
   * True if a submesh material of this mesh, or of any mesh at any depth below this group, has
   * specular exactly 0x00FF00; any other node gives false.
   */
  private boolean hasHighlight(Node node) 
    {
    Node child;
    Material material;
    if (node instanceof Group) 
      {
      for (int i = 0; i < ((Group) node).getChildCount(); i++) 
        {
        if ((child = ((Group) node).getChild(i)) instanceof Mesh) 
          {
          for (int j = 0; j < ((Mesh) child).getSubmeshCount(); j++) 
            {
            if ((material = ((Mesh) child).getAppearance(j).getMaterial()) != null)
              if (material.getColor(Material.SPECULAR) == 0x00FF00) return true;
            }
          } 
        else // Go deeper
          if (child instanceof Group && hasHighlight(child)) 
            return true;
        }
      } 
    else if (node instanceof Mesh) 
      {
      for (int i = 0; i < ((Mesh) node).getSubmeshCount(); i++) 
        {
        if ((material = ((Mesh) node).getAppearance(i).getMaterial()) != null)
          if (material.getColor(Material.SPECULAR) == 0x00FF00) return true;
        }
      }
    return false;
    }

  /**
   * Returns the larger of time and the longest keyframe duration on this node, its children,
   * nested groups and skinned-mesh skeletons. The running maximum is passed down, so tracks of 30
   * on the node and 90 on a child give 90.
   */
  private int maxDuration(Node node, int time) 
    {
    KeyframeSequence keyframeSequence;
    for (int j = 0; j < node.getAnimationTrackCount(); j++) 
      {
      if ((keyframeSequence = node.getAnimationTrack(j).getKeyframeSequence()).getDuration() > time) 
        time = keyframeSequence.getDuration();
      }
    if (node instanceof Group) 
      {
      for (int j = 0; j < ((Group) node).getChildCount(); j++) 
        {
        Node child = ((Group) node).getChild(j);
        for (int k = 0; k < child.getAnimationTrackCount(); k++) 
          {
          if ((keyframeSequence = child.getAnimationTrack(k).getKeyframeSequence()).getDuration() > time) 
            time = keyframeSequence.getDuration();
          }
        // A child's own tracks are read again inside the recursive call, which does not change the
        // maximum.
        if (child instanceof Group || child instanceof SkinnedMesh) 
          time = maxDuration(child, time);
        }
      } 
    else // Max duration of skeletal animation
      if(node instanceof SkinnedMesh) 
        {
        // A SkinnedMesh is searched through its skeleton group, where its skeletal animation
        // tracks live.
        return maxDuration(((SkinnedMesh) node).getSkeleton(), time);
        }
    return time;
    }

  public final void renderNodes() 
    {
    if (nodes != null) 
      {
      // The inherited render state matrix places the whole model; every node is drawn with this
      // one transform.
      super.renderState.getMatrix(worldMatrix);
      worldTransform.set(worldMatrix);

      if (this.frameCount > 0) // animated
        {
        for (int i = 0; i < nodes.length; ++i) 
          {
          // Animating right before drawing matters because copies share these nodes; otherwise a
          // node would show whatever time the last animated copy set.
          nodes[i].animate(currentTime);
          RendererHolder.renderer.render(this.nodes[i], worldTransform);
          }
        } 
      else 
        {
        // Render static
        for (int i = 0; i < nodes.length; ++i) 
          {
          RendererHolder.renderer.render(this.nodes[i], worldTransform);
          }
        }
      }
    }
  
  /**
   * Mirrors renderNodes for the overlay list; the overlay appearances set by applyTextures make
   * these draws blended and unculled.
   */
  public final void renderOverlayNodes() 
    {
    if (overlayNodes != null) 
      {
      super.renderState.getMatrix(worldMatrix);
      worldTransform.set(worldMatrix);
      
      if (this.frameCount > 0) // animated
        {
        for (int i = 0; i < overlayNodes.length; ++i) 
          {
          overlayNodes[i].animate(currentTime);
          RendererHolder.renderer.render(this.overlayNodes[i], worldTransform);
          }
        } 
      else 
        {
        // Render static
        for (int i = 0; i < overlayNodes.length; ++i) 
          {
          RendererHolder.renderer.render(this.overlayNodes[i], worldTransform);
          }
        }
      }
    }
  
  
  public final void update(long currentTimerTicks) 
    {
    // With an inherited frameDuration of 10, ticks 5 and then 8 give now 500 and 800, so
    // currentTime = startFrame + 300 / 10 = startFrame + 30.
    long now = currentTimerTicks * 100;
    if (playing) 
      {
      if (startTime == -1) 
        startTime = now;
      currentTime = startFrame + (int) ((now - startTime) / super.frameDuration);

      // Only a time strictly past endFrame wraps or stops, so endFrame itself is still shown.
      if (currentTime > endFrame) 
        {
        if (loopMode == 2) // repeat the range
          {
          currentTime = startFrame;
          // currentTime was just set to startFrame, so this sets startTime to now and restarts the
          // range timing.
          startTime = now - (currentTime - startFrame) * super.frameDuration;
        } 
        else 
          {
          playing = false;
          currentTime = endFrame;
          startTime = -1;
          }
        }
      }
    }
  
  /**
   * Arguments are frame numbers, scaled by 100; out-of-range values fall back to 0 and frameCount.
   * With frameCount 1000, setFrameRange(2, 20) gives startFrame 200 and endFrame 1000, since 2000
   * exceeds frameCount.
   */
  public final void setFrameRange(int start, int end) 
    {
    start *= 100;
    end *= 100;
    startFrame = (start >= 0 && start <= frameCount) ? start : 0;
    endFrame = (end >= 0 && end <= frameCount) ? end : frameCount;
    // currentTime is clamped with the scaled arguments themselves, not with the checked startFrame
    // and endFrame.
    currentTime = currentTime < start ? start : (currentTime > end ? end : currentTime);
    startTime = -1;
    }

  /**
   * playing stays false for a model without animation; startTime -1 makes the next update restart
   * from startFrame.
   */
  public final void play(byte loop) 
    {
    loopMode = loop;
    startTime = -1;
    playing = frameCount > 0;
    }
  
  /**
   * Leaves playing unchanged, so a stopped model stays on startFrame until play is called.
   */
  public final void reset() 
    {
    currentTime = startFrame;
    startTime = -1;
    }
  
  /**
   * Keeps currentTime, so getFrame goes on reporting the frame reached.
   */
  public final void stop() { playing = false; }
  public final boolean isPlaying() { return playing; }
  /**
   * Integer division truncates; time 250 reports frame 2.
   */
  public final int getFrame() { return currentTime / 100; }
  
  public final SceneObject copy() 
    {
    return new AnimatedModel(this);
    }

  /**
   * state must be a TextureSet, or the cast throws ClassCastException. Copies share these nodes,
   * so the appearance changes made here affect every copy.
   */
  public final void applyTextures(RenderState state) 
    {
    if(nodes != null) for (int i = 0; i < nodes.length; i++) 
      applyAppearance(nodes[i], ((TextureSet)state).textures, false);
    if(overlayNodes != null) for (int j = 0; j < overlayNodes.length; j++) 
      applyAppearance(overlayNodes[j], ((TextureSet)state).textures, true);
    }

  private void applyAppearance(Node node, Texture2D[] textures, boolean overlay) 
    {
    if (node instanceof Mesh)
      {
      Mesh mesh = (Mesh) node;
      Appearance appearance;
      // The mesh user ID selects the texture; an ID at or beyond the array length falls back to
      // textures[0].
      int texId = mesh.getUserID();

      for (int i = 0; i < mesh.getSubmeshCount(); i++) 
        {
        appearance = mesh.getAppearance(i);

        if(overlay)
          {
          appearance.setCompositingMode(overlayCompositingMode);
          appearance.setPolygonMode(overlayPolygonMode);
          }
        else
          {
          // A null compositing mode gives the M3G default: opaque, with depth writes.
          appearance.setCompositingMode(null);
          appearance.setPolygonMode(normalPolygonMode);
          }
       
        // Unlit models drop the material so M3G draws them without lighting; lit ones all get the
        // shared material.
        if(super.lit == false) appearance.setMaterial(null);
        else appearance.setMaterial(highlightMaterial);

        // Only submeshes that already have a texture on unit 0 get a replacement; untextured ones
        // stay untextured.
        if (appearance.getTexture(0) != null && textures != null) 
          {
          if(texId < textures.length) appearance.setTexture(0, textures[texId]);
          else appearance.setTexture(0, textures[0]);
          }
        mesh.setAppearance(i, appearance);
        }
      } 
    else if (node instanceof Group) 
      {
      for (int i = 0; i < ((Group) node).getChildCount(); i++) 
        applyAppearance(((Group) node).getChild(i), textures, overlay);
      }
    }

  /**
   * Takes effect only on the next applyTextures, since only applyAppearance reads lit.
   */
  public final void setLit(boolean lit) 
    {
    super.lit = lit;
    }
  
}
