public final class Actor implements Settings, GlyphIndexTable
{
	private int fixedX;
	private int fixedY;
	public int lastState = -1;
	public int state = -1;
	// left, top, right, bottom in pixels
	private int[] bounds;
	private int[] hitBox;
	public Sprite sprite;
	public Actor target;
	public int velX;
	public int velY;
	public int posX;
	public int posY;
	private long[] longData = null;
	private static int[] buffer = new int[32];
	public boolean facingLeft;
	public int kind2;
	public boolean visible;
	private int hardLanding;
	public static boolean frozen = false;
	private Actor parent;
	private static int[] actionKeys = {97, 98, 100, 100, 149, 151, 152, 265, 194, 195, 136, 65568, 65568, 65568, 16388, 65568,
			65568, 65568, 65568, 65568, 65568, 65568, 98, 100, 149, 265, 151, -1, -1, 195, 195, 136, 136};
	/**
	 * These tile samples are static, so one actor's refreshTiles overwrites another's. Read them
	 * before any other actor refreshes.
	 */
	private static int centerX;
	private static int centerY;
	private static int leftTile;
	private static int tileBelowFar;
	private static int tileAbove;
	private static int actionCode;
	private static int mapHeight;
	private static int cursorX;
	private static int cursorY;
	private static int edgeCountB;
	private static int edgeCountC;
	private static int leftRunLength;
	private static int coins;
	private boolean dead;
	private static boolean debugMode4;
	private static boolean leftBlocked;
	private static boolean rightBlocked;
	private static boolean adjusting;
	private static boolean drawingFlag;
	private static int sideA;
	private static int levelTime;
	private static int keyState;
	private static int prevKeyState;
	private static int tileLeftBottom;
	private static int tileRightBottom;
	private static int menuIndex;
	static boolean stepping;
	private static int fallStartY;
	private static boolean allowSteer;
	private static int[] offsets;
	public static short[][] frameTable;
	private Actor[] childRefs = new Actor[4];
	public long gameTime = 0L;
	static boolean canAct;
	static boolean holdMode;

	private void updateState7()
	{
		if( !canAct )
		{
			setAction( 0 );
		}
		else if( state == 68 )
		{
			updateBounds();
			facingLeft = false;
			setAction( 67 );
			posY = bounds[3];
		}
		else if( state == 69 || state == 67 )
		{
			boolean flag = false;
			velX = 0;
			velY = 0;
			refreshTiles();
			if( !GameCanvas.isKeyHeld( 0x1010 ) && !GameCanvas.isKeyHeld( 2 ) && !GameCanvas.isKeyHeld( 128 ) ) 
			{
				if(GameCanvas.isKeyHeld(0x2040) || GameCanvas.isKeyHeld(8) || GameCanvas.isKeyHeld(512))
				{
					facingLeft = false;
					flag = false;
					if(levelTime == 9)
					{
						velX = 768;
					}
					else
					if(prevKeyState >= 12 || tileRightBottom >= 12 || levelTime >= 12)
					{
						velX = 0;
					} else
					{
						if(edgeCountC == 5)
						{
							flag = true;
							allowSteer = true;
						}
						if(GameCanvas.isKeyHeld(0x2040))
						{
							flag = true;
						}
					}
				}
			} else
			{
				facingLeft = true;
				flag = false;
				if(sideA == 9)
				{
					velX = -768;
				} else
				if(keyState >= 12 || tileLeftBottom >= 12 || sideA >= 12)
				{
					velX = 0;
				} else
				{
					if(edgeCountB == 3)
					{
						flag = true;
						allowSteer = true;
					}
					if(GameCanvas.isKeyHeld(0x1010))
					{
						flag = true;
					}
				}
			}
			if( !GameCanvas.isKeyHeld( 0x4004 ) && !GameCanvas.isKeyHeld( 2 ) && !GameCanvas.isKeyHeld( 8 ) ) 
			{
				if( !GameCanvas.isKeyHeld( 0x8100 ) && !GameCanvas.isKeyHeld( 128 ) && !GameCanvas.isKeyHeld( 512 ) ) 
				{
					if( GameCanvas.isPressed( 0x10020 ) && state == 67 )
					{
						setAction( 233 );
						return;
					}
				} else
				{
					flag = false;
					if(actionCode >= 12)
					{
						flag = true;
						velY = 0;
					} else
					if(edgeCountB >= 9 || sideA >= 9 || edgeCountC >= 9 || levelTime >= 9)
					{
						velY = 768;
					} else
					{
						flag = true;
					}
				}
			} else
			{
				flag = false;
				if(leftTile == 21)
				{
					setAction( 70 );
					// Snaps to the top pixel of the row holding the top edge.
					posY = (bounds[1] / 18) * 18;
					return;
				}
				if(leftTile == 9)
				{
					velY = -768;
				} else
				if(leftTile < 12);
			}
			if(sideA == 0 && levelTime == 0 || (cursorX == 0 || cursorY == 0) && leftTile == 0 && actionCode == 0)
			{
				flag = true;
			}
			if(flag)
			{
				if(leftTile == 0 && actionCode == 0)
				{
					int i1;
					// Probes the tile at body mid-height. Tile 9 keeps state 67; anything else
					// kills.
					if((i1 = GameCanvas.getTile(posX / 18, (posY - (bounds[3] - bounds[1]) / 2) / 18)) == 9)
					{
						setAction( 67 );
						return;
					} else
					{
						startDying( 0 );
						return;
					}
				}
				if(actionCode < 12 && actionCode != 0)
				{
					if(keyState != 0 && sideA != 0 && edgeCountB != 0 || prevKeyState != 0 && levelTime != 0 && edgeCountC != 0)
					{
						setAction( 67 );
					}
					if(velX == 0 && velY == 0)
					{
						setAction( 67 );
						return;
					} else
					{
						setAction( 69 );
						return;
					}
				}
				if(keyState != 0 && sideA != 0 && edgeCountB == 0 || prevKeyState != 0 && levelTime != 0 && edgeCountC == 0)
				{
					if(velX == 0 && velY == 0)
					{
						setAction( 67 );
						return;
					} else
					{
						setAction( 69 );
						return;
					}
				}
				startDying( 0 );
				return;
			} else
			{
				if(velX == 0 && velY == 0)
				{
					setAction( 67 );
					return;
				} else
				{
					setAction( 69 );
					return;
				}
			}
		} else
		if(state == 70 && isAnimDone())
		{
			setAction( 0 );
			return;
		}
	}

	private boolean onSpecialTile()
	{
		if(GameCanvas.getTile(posX / 18, posY / 18) == 2)
		{
			return true;
		} else
		{
			return false;
		}
	}

	/**
	 * Probes the pixel just below the feet.
	 */
	private int getGroundOffset()
	{
		int i3 = bounds[3] + 1;
		return computeSlideOffset(posX, i3);
	}

	// Offset of the ground surface inside the tile at the given point, taking slopes into account
	private int computeSlideOffset(int x, int y)
	{
		updateBounds();
		int i2 = 0;
		int col = x / 18;
		int tile = GameCanvas.getTile(col, y / 18);
		int j1 = GameCanvas.getTile(col, y / 18 - 1);
		if(tile >= 10)
		{
			i2 = y % 18;
			if(leftTile >= 12 && tileBelowFar >= 12)
			{
				drawingFlag = false;
			} else
			if(j1 >= 10 && j1 != 34)
			{
				i2 += 18;
				tile = j1;
				adjusting = false;
			}
			dead = true;
			if(tile >= 14 && tile <= 17 || tile >= 24 && tile <= 27)
			{
				int i1 = (x % 18) >> 1;
				if(tile == 14 || tile == 24)
				{
					i2 -= i1;
				} else
				if(tile == 15 || tile == 25)
				{
					i2 -= 9 + i1;
				} else
				if(tile == 16 || tile == 26)
				{
					i2 -= (9 - i1) + 9;
				} else
				if(tile == 17 || tile == 27)
				{
					i2 -= 9 - i1;
				}
				adjusting = false;
				drawingFlag = true;
			} else
			if(tile == 12)
			{
				i2 -= x % 18;
			} else
			if(tile == 13)
			{
				i2 -= 18 - x % 18;
			} else
			if(tile >= 28 && tile <= 33)
			{
				// Third-height slopes rise 6 pixels per tile. x % 18 = 15 gives 5, so tile 29
				// subtracts 11.
				int i4 = (x % 18) / 3;
				if(tile == 28)
				{
					i2 -= i4;
				}
				if(tile == 29)
				{
					i2 -= 6 + i4;
				} else
				if(tile == 30)
				{
					i2 -= 12 + i4;
				} else
				if(tile == 31)
				{
					i2 -= 18 - i4;
				} else
				if(tile == 32)
				{
					i2 -= 12 - i4;
				} else
				if(tile == 33)
				{
					i2 -= 6 - i4;
				}
			} else
			{
				return i2;
			}
			adjusting = false;
			drawingFlag = true;
		}
		return i2;
	}

	// Samples the tiles around the actor; the player is snapped to a row and sampled again
	// when the tile under it changes while standing on a slope
	private int refreshTiles()
	{
		while( true ) 
		{
			menuIndex = actionCode;
			boolean flag = false;
			if(this == GameCanvas.player)
			{
				if(actionCode >= 12 && actionCode <= 17 || actionCode >= 28 && actionCode <= 33)
				{
					flag = true;
				} else
				{
					flag = false;
				}
			}
			updateBounds();
			Actor a1 = this;
			int i3 = 0;
			Actor a2 = a1;
			if(a2.kind2 != 0 || !isWalkableTile( a2.state ) || a2.state == 84)
			{
			} else
			{
				Actor a3 = a2;
				if(a3.velY <= 0 && (GameCanvas.getTile(a3.posX / 18, a3.bounds[1] / 18) >= 12 || GameCanvas.getTile(a3.posX / 18, (a3.bounds[1] - 9) / 18) >= 12))
				{
					Actor a = a3;
					int i4 = a3.posY - a.bounds[1];
					for(; GameCanvas.getTile(a.posX / 18, (a.posY - i4) / 18) < 12; a.posY--);
					a.fixedY = a.posY << 8;
					i3 = 99;
				}
				int i = GameCanvas.getTile(a3.bounds[0] / 18, a3.bounds[3] / 18);
				int j1 = GameCanvas.getTile(a3.bounds[2] / 18, a3.bounds[3] / 18);
				int k1 = GameCanvas.getTile(a3.bounds[0] / 18, a3.bounds[1] / 18);
				int l1 = GameCanvas.getTile(a3.bounds[2] / 18, a3.bounds[1] / 18);
				if(a3.velX <= 0 && ((i >= 18 && i <= 23 || i == 8) && j1 < 12 || (k1 >= 18 && k1 <= 23 || k1 == 8) && l1 < 12 && l1 != 8))
				{
					a3.snapRight();
				} else
				if(a3.velX >= 0 && ((j1 >= 18 && j1 <= 23 || j1 == 8) && i < 12 || (l1 >= 18 && l1 <= 23 || l1 == 8) && k1 < 12 && k1 != 8))
				{
					a3.snapLeft();
				}
			}
			int i5 = i3;
			updateBounds();
			int j2 = bounds[1];
			int l = bounds[3] + 1;
			dead = false;
			drawingFlag = velY != 0 || velX != 0;
			int i2 = posX / 18;
			leftTile = GameCanvas.getTile(i2, j2 / 18);
			tileBelowFar = GameCanvas.getTile(i2, j2 / 18 + 1);
			actionCode = GameCanvas.getTile(i2, l / 18);
			tileAbove = GameCanvas.getTile(i2, l / 18 - 1);
			mapHeight = GameCanvas.getTile(i2, l / 18 + 1);
			edgeCountB = GameCanvas.getTile(i2 - 1, l / 18);
			edgeCountC = GameCanvas.getTile(i2 + 1, l / 18);
			sideA = GameCanvas.getTile(bounds[0] / 18, (bounds[1] + bounds[3]) / 2 / 18);
			levelTime = GameCanvas.getTile(bounds[2] / 18, (bounds[1] + bounds[3]) / 2 / 18);
			keyState = GameCanvas.getTile(bounds[0] / 18, bounds[1] / 18);
			prevKeyState = GameCanvas.getTile(bounds[2] / 18, bounds[1] / 18);
			tileLeftBottom = GameCanvas.getTile(bounds[0] / 18, bounds[3] / 18);
			tileRightBottom = GameCanvas.getTile(bounds[2] / 18, bounds[3] / 18);
			if(this == GameCanvas.player && flag && actionCode != menuIndex)
			{
				snapToRow();
			} else
			{
				int i;
				return i = getGroundOffset();
			}
		}
	}

	private void moveAndAdjust(boolean flag)
	{
		// Set here and cleared by computeSlideOffset when the ground is a slope or sits on another
		// solid tile. The sideways push-out below runs only if it is still set.
		adjusting = true;
		int i = refreshTiles();
		int i3 = bounds[0] - 1;
		int i2 = bounds[2] + 1;
		int i4 = bounds[1];
		int i1 = bounds[3] - 9;
		if(state == 1)
		{
			i1 -= 9;
		}
		leftBlocked = false;
		rightBlocked = false;
		debugMode4 = false;
		cursorX = 0;
		cursorY = 0;
		if(flag)
		{
			if(drawingFlag)
			{
				if(actionCode >= 10)
				{
					posY -= i;
				} else
				if(leftTile >= 12 && leftTile != 23)
				{
					debugMode4 = true;
					// Moves the top edge to one pixel past the next row boundary. Example: top 40
					// moves down 15 to 55.
					posY += 19 - i4 % 18;
				}
			}
			updateBounds();
			i3 = bounds[0] - 1;
			i2 = bounds[2] + 1;
			i4 = bounds[1];
			i1 = bounds[3] - 9;
		}
		int j1 = i3 / 18;
		int k1 = i2 / 18;
		int l1 = GameCanvas.getTile(j1, i4 / 18 - 1);
		int n1 = GameCanvas.getTile(k1, i4 / 18 - 1);
		// Scans rows from the top down to 9 pixels above the feet (18 in state 1). Tiles 18-23 and
		// 8 block. The run length counts rows from the hit down to the last scanned row, starting
		// one row higher if the tile above the head also blocks. Example: rows 2..4, hit at row 3:
		// 2, or 4 with a blocking tile above.
		for(int row = i4 / 18; row <= i1 / 18; row++)
		{
			int i5;
			if((i5 = GameCanvas.getTile(j1, row)) > cursorX)
			{
				cursorX = i5;
				if((cursorX >= 18 && cursorX <= 23) || cursorX == 8)
				{
					if(l1 >= 18 && l1 <= 23)
					{
						leftRunLength = (i1 / 18 - (i4 / 18 - 1)) + 1;
					} else
					{
						leftRunLength = (i1 / 18 - row) + 1;
					}
					leftBlocked = true;
				}
			}
			int j5;
			if((j5 = GameCanvas.getTile(k1, row)) > cursorY)
			{
				cursorY = j5;
				if((cursorY >= 18 && cursorY <= 23) || cursorY == 8)
				{
					if(n1 >= 18 && n1 <= 23)
					{
						coins = (i1 / 18 - (i4 / 18 - 1)) + 1;
					} else
					{
						coins = (i1 / 18 - row) + 1;
					}
					rightBlocked = true;
				}
			}
			// Scanning stops at the first row where either side blocks.
			if(leftBlocked || rightBlocked)
			{
				break;
			}
		}

		if(flag && adjusting)
		{
			// When both sides block, or neither does, both flags are cleared and nothing is
			// pushed.
			if(leftBlocked == rightBlocked)
			{
				rightBlocked = false;
				leftBlocked = false;
			} else
			if(velX > 0)
			{
				if(rightBlocked)
				{
					// Example: bounds[2] 60 gives i2 61, 61 % 18 = 7, so the right edge moves back
					// to 53, just before the blocking column.
					posX -= i2 % 18;
					refreshTiles();
				} else
				{
					// The +18 keeps the modulo non-negative when bounds[0] is 0 (i3 = -1).
					// Example: bounds[0] 40 gives i3 39, 57 % 18 = 3, so posX += 14.
					posX += (18 - (i3 + 18) % 18) - 1;
					refreshTiles();
				}
			} else
			if(leftBlocked)
			{
				posX += (18 - (i3 + 18) % 18) - 1;
				refreshTiles();
			} else
			{
				posX -= i2 % 18;
				refreshTiles();
			}
		}
		updateBounds();
		// resolveCollisions reads these centres, so this must run before it.
		centerX = (bounds[0] + bounds[2]) >> 1;
		centerY = (bounds[1] + bounds[3]) >> 1;
	}

	/**
	 * Never true on slopes or when the ground tile is 18 or lower. Otherwise true when the tile
	 * ahead in the facing direction is below 12 and that side is not blocked.
	 */
	private boolean shouldStartFall()
	{
		if(isSlopeTile(actionCode))
		{
			return false;
		}
		
		if(actionCode <= 18)
		{
			return false;
		}
		
		if(facingLeft && edgeCountB < 12 && !leftBlocked)
		{
			return true;
		}
		
		if(!facingLeft && edgeCountC < 12 && !rightBlocked)
		{
			return true;
		}
		
			return false;
	}

	private static boolean isSlopeTile(int tile)
	{
		if(tile >= 14 && tile <= 17 || tile >= 24 && tile <= 27)
		{
			return true;
		}
		
		if(tile >= 12 && tile <= 13 || tile >= 28 && tile <= 33)
		{
			return true;
		} else
		{
			return false;
		}
	}

	/**
	 * With no horizontal velocity, the facing direction decides which side counts.
	 */
	private boolean isWallHit()
	{
		if(velX < 0)
		{
			return leftBlocked;
		}
		
		if(velX > 0)
		{
			return rightBlocked;
		}
		
		if(facingLeft)
		{
			return leftBlocked;
		} else
		{
			return rightBlocked;
		}
	}

	/**
	 * True only if every row from one above the head to the feet, in the column beside the edge,
	 * holds tile 19 or higher, and no tile 8 sits one column inward.
	 */
	private boolean isColumnClear(boolean flag, int i)
	{
		int j = flag ? (bounds[0] - 1) / 18 : (bounds[2] + 1) / 18;
		int l = bounds[1] / 18 - 1;
		int k = bounds[3] / 18;
		for(int i1 = l; i1 <= k; i1++)
		{
			if(GameCanvas.getTile(j, i1) < 19 || GameCanvas.getTile(j + (flag ? 1 : -1), i1) == 8)
			{
				return false;
			}
		}

		return true;
	}

	private void landOnFloor(boolean flag)
	{
		int i = state;
		int j = lastState;
		// Feet go on the last pixel of the row above the floor. Example: bottom 70 gives 71/18 =
		// 3, so posY 53. With an empty tile over solid ground, this drops one row further.
		posY = ((bounds[3] + 1) / 18) * 18;
		posY--;
		if(actionCode < 12 && mapHeight >= 12)
		{
			posY += 18;
		}
		velY = 0;
		// The fall height is counted in rows from fallStartY. Four or more rows, turning against the
		// motion, or a slow landing gives a soft landing; otherwise action 13.
		if(((posY - fallStartY) / 18 < 4 || facingLeft != velX < 0 || Math.abs( velX ) < 1792) && state != 52)
		{
			if(state == 16 || state == 25)
			{
				setAction( 18 );
				posY -= 18;
				playToEnd();
				if(actionCode != 34 && mapHeight != 34)
				{
					allowSteer = true;
				}
			} else
			{
				setAction( 26 );
			}
			velX = 0;
		} else
		{
			setAction( 13 );
			velX = 0;
			if((posY - fallStartY) / 18 >= 4)
			{
				hardLanding = 2;
			}
		}
		if(i == 24 && j == 53)
		{
			applyCommand( 21, GameCanvas.inputMode, 0, this );
			return;
		} else
		{
			checkFallDamage();
			return;
		}
	}

	/**
	 * Returns true only for falls of 9 or more rows, which also issue command 21. Falls of 6 to 8
	 * rows return false.
	 */
	private boolean checkFallDamage()
	{
		boolean flag = false;
		int i;
		if((i = (posY - fallStartY) / 18) >= 6)
		{
			flag = true;
			if(i >= 9)
			{
				applyCommand( 21, GameCanvas.inputMode, 0, this );
			}
			else
			{
				flag = false;
			}
		}
		return flag;
	}

	/**
	 * Only kind2 0 can be interrupted, and only in the listed states.
	 */
	private boolean canInterrupt()
	{
		if(kind2 == 0)
		{
			switch(state)
			{
			case 5: 
			case 7: 
			case 8: 
			case 10: 
			case 16: 
			case 20: 
			case 21: 
			case 22: 
			case 23: 
			case 24: 
			case 25: 
			case 37: 
			case 52: 
			case 109: 
			case 293: 
			case 294: 
				return true;

			default:
				return false;
			}
		} else
		{
			return false;
		}
	}
	
	/**
	 * Moves the left edge to the start of the next tile column. Example: bounds[0] 40, posX 45
	 * gives 40 % 18 = 4, so posX += 14 and the left edge becomes 54.
	 */
	private void snapRight()
	{
		int i1 = (posX - bounds[0]) / 18;
		posX += (18 - (bounds[0]) % 18) + i1 * 18;
		fixedX = posX << 8;
	}

	/**
	 * Moves the right edge to the last pixel of its own column. Example: bounds[2] 60 gives 60 %
	 * 18 = 6, so posX -= 7 and the right edge becomes 53.
	 */
	private void snapLeft()
	{
		int i1 = (bounds[2] - posX) / 18;
		posX -= ((bounds[2]) % 18) + 1 + i1 * 18;
		fixedX = posX << 8;
	}

	/**
	 * Rounds to the nearest row and lands on that row's last pixel above the boundary. Example:
	 * posY 44 becomes 53/18 = 2, then 36 - 1 = 35; posY 50 becomes 53.
	 */
	private void snapToRow()
	{
		posY = (((posY + 9) / 18) * 18) - 1;
		fixedY = posY << 8;
	}

	final void alignToGround()
	{
		// A solid tile under the bottom lifts the actor to the last pixel of the row above.
		// Example: bottom 60 moves up 7 to 53.
		updateBounds();
		int i1;
		if((i1 = GameCanvas.getTile( ( ( bounds[0] + bounds[2] ) >> 1 ) / 18, bounds[3] / 18)) > 10)
		{
			posY -= ((bounds[3]) - ((bounds[3] / 18) * 18)) + 1;
		}
	}
	
	private boolean adjustForSlope()
	{
		updateBounds();
		int i1;
		if((i1 = GameCanvas.getTile( ( ( bounds[0] + bounds[2] ) >> 1 ) / 18, (bounds[3] + 1) / 18)) == 14 || i1 == 24)
		{
			int flag;
			if(i1 == 14)
			{
				flag = ((bounds[0] + bounds[2]) >> 1) % 18 >> 1;
			} else
			{
				flag = (((bounds[0] + bounds[2]) >> 1) % 18 >> 1) + 9;
			}
			// Target bottom = row start + slope offset - 1. Example for tile 14: centre % 18 = 10
			// gives 5, so the bottom goes to row start + 4.
			if(bounds[3] != ((bounds[3] + 1) / 18) * 18 + flag - 1)
			{
				int flag1 = posY;
				posY = ((bounds[3] + 1) / 18) * 18 + flag + posY - bounds[3] - 1;
				// Bounds are shifted along with posY so the caller can keep using them without
				// updateBounds.
				bounds[1] += posY - flag1;
				bounds[3] += posY - flag1;
				return true;
			}
		}
		
		if(i1 == 16 || i1 == 17)
		{
			int j;
			if(i1 == 17)
			{
				j = 9 - (((bounds[0] + bounds[2]) >> 1) % 18 >> 1);
			} else
			{
				j = (9 - (((bounds[0] + bounds[2]) >> 1) % 18 >> 1)) + 9;
			}
			if(bounds[3] != ((bounds[3] + 1) / 18) * 18 + j - 1)
			{
				int k = posY;
				posY = ((bounds[3] + 1) / 18) * 18 + j + posY - bounds[3] - 1;
				bounds[1] += posY - k;
				bounds[3] += posY - k;
				return true;
			}
		}
		if(i1 == 13 || i1 == 12)
		{
			int l;
			if(i1 == 12)
			{
				l = ((bounds[0] + bounds[2]) >> 1) % 18;
			} else
			{
				l = 18 - (((bounds[0] + bounds[2]) >> 1) % 18);
			}
			if(bounds[3] != ((bounds[3] + 1) / 18) * 18 + l - 1)
			{
				int i1_ = posY;
				posY = ((bounds[3] + 1) / 18) * 18 + l + posY - bounds[3] - 1;
				bounds[1] += posY - i1_;
				bounds[3] += posY - i1_;
				return true;
			}
		}
		return false;
	}

	// Pushes the actor vertically and then sideways (at most a few tiles) out of solid tiles
	private void resolveCollisions()
	{
		Actor _this = this;
		updateBounds();
		int i4 = GameCanvas.getTile( ( ( _this.bounds[0] + _this.bounds[2] ) >> 1 ) / 18, _this.bounds[1] / 18);
		int j5 = GameCanvas.getTile( ( ( _this.bounds[0] + _this.bounds[2] ) >> 1 ) / 18, _this.bounds[3] / 18);
		// Head in a solid tile with feet in empty space pushes the top down to one pixel past the
		// next row boundary.
		if(i4 >= 10 && j5 == 0)
		{
			int i2 = _this.posY;
			_this.posY = (_this.posY - _this.bounds[1] + ((_this.bounds[1] / 18) * 18)) + 18 + 1;
			_this.bounds[1] += _this.posY - i2;
			_this.bounds[3] += _this.posY - i2;
		}
		_this = this;
		updateBounds();
		i4 = GameCanvas.getTile( ( ( _this.bounds[0] + _this.bounds[2] ) >> 1 ) / 18, _this.bounds[1] / 18);
		// Feet in solid with the head clear lifts the bottom to the last pixel of the row above.
		if((j5 = GameCanvas.getTile( ( ( _this.bounds[0] + _this.bounds[2] ) >> 1 ) / 18, _this.bounds[3] / 18)) >= 10 && i4 == 0)
		{
			int j2 = _this.posY;
			_this.posY = _this.posY - _this.bounds[3] + ((_this.bounds[3] / 18) * 18) - 1;
			_this.bounds[1] += _this.posY - j2;
			_this.bounds[3] += _this.posY - j2;
		}
		int j1 = GameCanvas.getTileOrEmpty(bounds[0] / 18, (bounds[3] - 5) / 18);
		int i1 = GameCanvas.getTileOrEmpty(bounds[2] / 18, (bounds[3] - 5) / 18);
		if(adjustForSlope())
		{
			i1 = 0;
			j1 = 0;
		}
		int l = GameCanvas.getTileOrEmpty(bounds[0] / 18, centerY / 18);
		int j2 = GameCanvas.getTileOrEmpty((bounds[0] - bounds[2] + bounds[0]) / 18, centerY / 18);
		int k1 = GameCanvas.getTileOrEmpty(bounds[2] / 18, centerY / 18);
		int l1 = GameCanvas.getTileOrEmpty(bounds[0] / 18, (bounds[1] + 8) / 18);
		int i2 = GameCanvas.getTileOrEmpty(((bounds[2] + bounds[2]) - bounds[0]) / 18, centerY / 18);
		int j3 = GameCanvas.getTileOrEmpty(bounds[2] / 18, (bounds[1] + 8) / 18);
		// k2 is shared by both directions, so the total sideways steps are at most 3 (1 in state
		// 150). The facing side is tried first.
		int k3 = state == 150 ? 1 : 3;
		int k2 = 0;
		for(int k = 0; k < 2; k++)
		{
			if((facingLeft && k == 0) || (!facingLeft && k == 1))
			{
				for(; k2 < k3; k2++)
				{
					if((k1 >= 8 && i2 >= 8) || (l < 8 && l1 < 8 && j1 < 8))
					{
						break;
					}
					int l2 = posX;
					posX = (posX - bounds[0] + ((bounds[0] / 18) * 18)) + 18 + 1;
					bounds[0] += posX - l2;
					bounds[2] += posX - l2;
					j1 = GameCanvas.getTileOrEmpty(bounds[0] / 18, (bounds[3] - 5) / 18);
					if(adjustForSlope())
					{
						i1 = 0;
						j1 = 0;
					}
					k1 = GameCanvas.getTileOrEmpty(bounds[2] / 18, centerY / 18);
					i2 = GameCanvas.getTileOrEmpty(((bounds[2] + bounds[2]) - bounds[0]) / 18, centerY / 18);
					l = GameCanvas.getTileOrEmpty(bounds[0] / 18, centerY / 18);
					l1 = GameCanvas.getTileOrEmpty(bounds[0] / 18, (bounds[1] + 8) / 18);
				}
			}
			if((!facingLeft && k == 0) || (facingLeft && k == 1))
			{
				for(; k2 < k3; k2++)
				{
					if((l >= 8 && j2 >= 8) || (k1 < 8 && j3 < 8 && i1 < 8))
					{
						break;
					}
					int i3 = posX;
					posX = (posX - bounds[2] + ((bounds[2] / 18) * 18)) - 1;
					bounds[0] += posX - i3;
					bounds[2] += posX - i3;
					i1 = GameCanvas.getTileOrEmpty(bounds[2] / 18, (bounds[3] - 5) / 18);
					if(adjustForSlope())
					{
						i1 = 0;
						j1 = 0;
					}
					l = GameCanvas.getTileOrEmpty(bounds[0] / 18, centerY / 18);
					j2 = GameCanvas.getTileOrEmpty((bounds[0] - bounds[2] + bounds[0]) / 18, centerY / 18);
					k1 = GameCanvas.getTileOrEmpty(bounds[2] / 18, centerY / 18);
					j3 = GameCanvas.getTileOrEmpty(bounds[2] / 18, (bounds[1] + 8) / 18);
				}
			}
		}
	}
}
