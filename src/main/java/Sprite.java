/*
 * Wraps a TileMap held in the public map field and forwards palette, data loading, frame queries
 * and drawing to it, so map must be set before any call. Most drawing methods return early while
 * visible is false. paintAnimated keeps its own frame and tick counter for each animation,
 * advances them and then draws through paintTile. computeBounds combines a part's bounds with
 * frame offsets, flip bits and a rotation flag into one rectangle.
 */
import javax.microedition.lcdui.Graphics;

// Sprite-based tile rendering wrapper
final class Sprite {
    int layer = 100;
    
    /**
     * Every method reaches this map, so it must be assigned before first use.
     */
    public TileMap map = null;
    /**
     * paintAnimated still advances its counters while this is false, because only paintTile checks
     * it on that path.
     */
    public boolean visible = true;
    
    /**
     * Current frame of each animation, indexed by animation number and created on the first
     * paintAnimated call.
     */
    private int[] frameIndex;
    /**
     * Calls spent on each animation's current frame; a negative entry stops that animation from
     * advancing or drawing.
     */
    private int[] frameTicks;
    
    // TileMap delegation methods
    final void setFlags(int flags) {
        this.map.setPalette(flags);
    }
    
    final void loadData(int id, byte[] data) {
        this.map.loadData(id, data);
    }
    
    final void clearData(int slot) {
        this.map.clearData(slot);
    }
    
    final void setMode(int slot) {
        this.map.setDataSlot(slot);
    }
    

    
    /**
     * Ticks one frame of an animation lasts; 0 holds it, and paintAnimated then draws nothing.
     */
    final int getFrameDuration(int animation, int aframe) {
        return this.map.getFrameDuration(animation, aframe);
    }
    
    /**
     * paintAnimated calls this with its animation index to find where a sequence ends.
     */
    final int getFrameCount(int layer) {
        return this.map.getFrameCount(layer);
    }
    
    final int getFrameWidth(int frame) {
        return this.map.getFrameWidth(frame);
    }
    
    final int getFrameHeight(int frame) {
        return this.map.getFrameHeight(frame);
    }
    
    /**
     * computeBounds passes cellX and cellY here and uses the result as the frame whose part count
     * it checks.
     */
    final int getFrameIndex(int animation, int aframe) {
        return this.map.getFrameIndex(animation, aframe);
    }
    
    /**
     * Writes left, top, right, bottom into out, which must hold at least four.
     */
    final void computeBounds(int[] out, int cellX, int cellY, int tileIndex, int attrs, 
                            int offsetX, int offsetY) {
        // Get cell data
        int cellValue = this.map.getFrameIndex(cellX, cellY);
        
        // Check if cell value is valid for rendering
        if (this.map.getPartCount(cellValue) <= tileIndex) {
            // Invalid - zero out all bounds
            for (int i = 0; i < 4; i++) {
                // tileIndex -1 passes this check for any part count of zero or more, and then
                // takes whole-frame bounds from getAnimationFrameBounds.
                out[i] = 0;
            }
            return;
        }
        
        // Get tile bounds using TileMap
        if (tileIndex != -1) {
            // out[2] and out[3] are used as width and height below, then turned into right and
            // bottom edges.
            this.map.getPartBounds(cellX, cellY, tileIndex, out, attrs, false);
            
            int x1 = out[0];
            int y1 = out[1];
            int tileWidth = out[2];
            int tileHeight = out[3];
            
            // Extract cell attributes
            int frameFlags = this.map.getFrameFlags(cellX, cellY);
            // Each offset is negated below when its axis is flipped.
            int cellOffsetX = this.map.getFrameOffsetX(cellX, cellY);
            int cellOffsetY = this.map.getFrameOffsetY(cellX, cellY);
            
            // Apply flip transformations  
            if ((attrs & 1) != 0) {
                cellOffsetX = -cellOffsetX;
            }
            if ((attrs & 2) != 0) {
                cellOffsetY = -cellOffsetY;
            }
            
            // Handle rotation if needed
            if ((frameFlags & 4) != 0) {
                // Swap and adjust bounds for 90-degree rotation
                out[0] = x1;
                out[2] = x1 + tileWidth;
                out[1] = y1;
                out[3] = y1 + tileHeight;
                
                // Rotate 90 degrees
                int temp = out[3];
                // Maps each corner (x, y) to (-y, x), a quarter turn about the frame origin; x1=2,
                // y1=3, width 4, height 5 gives [2,3,6,8], then left -8, top 2, right -3, bottom
                // 6, still ordered.
                out[3] = out[2];
                out[2] = -out[1];
                out[1] = out[0];
                out[0] = -temp;
                
                // Handle flipped X with rotation
                if ((attrs & 1) != 0) {
                    int saved = out[0];
                    // The x1 terms cancel, so left and right are mirrored about zero and swapped
                    // to stay ordered: -8..-3 becomes 3..8.
                    out[0] = -(out[2] - x1) - x1;
                    out[2] = -(saved - x1) - x1;
                }
                
                // Handle flipped Y with rotation
                if ((attrs & 2) != 0) {
                    int saved = out[1];
                    out[1] = -(out[3] - y1) - y1;
                    out[3] = -(saved - y1) - y1;
                }
                
                // Apply offsets
                out[0] += cellOffsetX;
                // Offsets are added after the rotation, so flips negate them but the quarter turn
                // never applies to them.
                out[2] += cellOffsetX;
                out[1] += cellOffsetY;
                out[3] += cellOffsetY;
            } else {
                // No rotation - simple offset
                out[0] = x1 + cellOffsetX;
                // Here the flip bits reach the rectangle only through getPartBounds and the
                // negated offsets.
                out[2] = x1 + tileWidth + cellOffsetX;
                out[1] = y1 + cellOffsetY;
                out[3] = y1 + tileHeight + cellOffsetY;
            }
        } else {
            // Use full tile bounds
            this.map.getAnimationFrameBounds(out, cellX, cellY, 0, 0, attrs);
        }
    }
    
    /**
     * Fills bounds through getFramePartBounds, passing fillColor as the last argument; while
     * invisible, bounds is left untouched.
     */
    final void renderRegion(int[] bounds, int boundIndex, int tileIndex, int fillColor) {
        if (!this.visible) {
            return;
        }
        this.map.getFramePartBounds(boundIndex, tileIndex, bounds, fillColor);
    }
    

    
    /**
     * The draw point is shifted back by the offsets, so x 50 with offsetX 8 is drawn at 42.
     */
    final void paintTile(Graphics g, int animation, int aframe, int x, int y, 
                        int anchor, int offsetX, int offsetY) {
        if (!this.visible) {
            return;
        }
        this.map.drawAnimationFrame(g, animation, aframe, x - offsetX, y - offsetY, anchor, 0, 0);
    }
    
    final void paintOffset(Graphics g, int cellX, int x, int y, 
                          int anchor, int offsetX, int offsetY) {
        if (!this.visible) {
            return;
        }
        // Draws a single frame by index, using the same offset shift as paintTile.
        this.map.drawFrame(g, cellX, x - offsetX, y - offsetY, anchor, 0, 0);
    }
    
    final void paintAt(Graphics g, int cellX, int cellY, int tileIndex, int color) {
        if (!this.visible) {
            return;
        }
        this.map.drawModule(g, cellX, cellY, tileIndex, color);
    }
    
    /**
     * tileIndex must lie within map.animations, since it selects both the counters and the
     * animation drawn.
     */
    final void paintAnimated(Graphics g, int tileIndex, boolean loopMode, int screenX, int screenY, int anchor) {
        if (this.frameIndex == null) {
            // Both arrays are sized once, on the first call, from the map's animation count.
            this.frameIndex = new int[this.map.animations.length];
            this.frameTicks = new int[this.map.animations.length];
        }
        
        if (this.frameTicks[tileIndex] < 0) {
            return;
        }
        
        int frameDuration = getFrameDuration(tileIndex, this.frameIndex[tileIndex]);
        if (frameDuration == 0) {
            return;
        }
        
        // Animation tick logic
        if (this.frameTicks[tileIndex]++ >= frameDuration) {
            this.frameTicks[tileIndex] = 1;
            this.frameIndex[tileIndex]++;
            if (this.frameIndex[tileIndex] >= getFrameCount(tileIndex)) {
                // Past the last frame, looping wraps to 0; otherwise the index steps back and the
                // final frame keeps being drawn.
                if (loopMode) {
                    this.frameIndex[tileIndex] = 0;
                } else {
                    this.frameIndex[tileIndex]--;
                }
            }
        }
        
        // Always draw current frame
        paintTile(g, tileIndex, this.frameIndex[tileIndex], screenX, screenY, anchor, 0, 0);
    }
}
