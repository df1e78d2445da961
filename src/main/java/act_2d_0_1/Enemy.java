/*
 * Enemy holds one actor's position, facing, health and animation counters, and advances them by
 * one tick on each call to update. The value of pattern picks the behaviour. Patterns 0 to 4 run
 * updateDash, then updateTargets, then the updateState state machine, in that order. Pattern -5
 * runs updateBreakable and pattern -6 runs scanPlayer. A defeated or damaged actor can be
 * reconfigured in place into the DROP_TABLE entry named by dropIndex and then runs as that new
 * pattern.
 */
package act_2d_0_1;

public class Enemy {
	public int x; // 現在のエネミーのx座標
	public int y; // 現在のエネミーのy座標
	public int z; // 現在のエネミーの奥行き座標
	public int width;
	public int height;
	public int direction; // 0:左向き 1:右向き
	public int state; // エネミーの状態 0:立ち状態 1:攻撃状態1 2:ダメージ状態 3:倒された状態 4:空中攻撃 5:コンボ続け 6:超コンボ続け 11:空中コンボ1 12:空中コンボ2 -1:無効
	public int pattern; // エネミーの行動パターン
	/**
	 * Tick counter within the current state; state changes usually set it to -1 so the trailing
	 * increment starts the next state at 0.
	 */
	public int timer;
	public int frame; // 現在のコマ番号 -1:非表示
	private int phase; // 状態内のアニメーション段階
	public int health; // エネミーの体力
	public int maxHealth; // エネミーの最大体力
	public int countdown; // ダメージ状態で倒れるまでのカウンタ
	public int attackStage; // 攻撃後どの段までコンボ出すか
	public int dashX; // ダッシュの移動座標
	public int dashStartZ; // 敵が攻撃時どの奥行きだったかの情報
	public int rechargeCount; // 無償の特殊攻撃までのカウンタ
	public int rechargeTime; // 特殊攻撃が無償になるカウンタ値
	public int moveMode; // 0:前にダッシュ 1:ダッシュ座標を直接動かす -1:移動しない
	public int targetX;
	public int targetZ;
	/**
	 * moveTimer -1 means idle; from 0 it runs four ticks in updateTargets.
	 */
	public int moveTimer;
	public int dropIndex;
	public boolean active;
	public boolean hasTarget;
	public boolean boss;
	public boolean shown; // 点滅処理のためのフラグ

	public int sway; // 体の幅とコマの幅の差による描画のズレ
	public int chaseTimer;

	/**
	 * Resets most per-life fields, so reconfiguring in place also clears timer, countdown,
	 * attackStage and the move timers, sets health to full, leaves the actor shown, and clears
	 * active and hasTarget.
	 */
	public void configure(int bodyWidth, int bodyHeight, int posX, int posY, int posZ, int facing, int status, int patternIndex, int healthVal, int drop) {
		x = posX;
		y = posY;
		z = posZ;
		direction = facing;
		state = status;
		// Values above 100 mark a boss and the remainder is the pattern. Java's % keeps
		// the sign, so patterns -5 and -6 stay negative.
		if (patternIndex > 100) boss = true;
		else boss = false;
		pattern = patternIndex % 100;
		timer = 0;
		chaseTimer = 0;
		width = bodyWidth;
		height = bodyHeight;
		// Binary minus binds tighter than the shift, so this is -((cell width - width) >> 1).
		// For example, 40 and 20 give -10.
		sway = -(GameCanvas.cellSizeFor(Math.abs(pattern))[0] - width >> 1);
		countdown = 0;
		maxHealth = healthVal;
		health = maxHealth;
		attackStage = 0;
		moveMode = -1;
		moveTimer = -1;
		frame = 0;
		dropIndex = drop;
		shown = true;
		active = false;
		hasTarget = false;
	}
	public void setRecharge(int count, int time){
		rechargeCount = count;
		rechargeTime = time;
	}
	public void translate(int difX, int difY, int difZ){
		x += difX;
		y += difY;
		z += difZ;
	}

	/**
	 * The absolute pattern selects the FRAME_MAP row, so patterns -5 and -6 read rows 5 and 6.
	 */
	public int getFrame(){
		return GameCanvas.FRAME_MAP[Math.abs(pattern)][frame];
	}

	/**
	 * Only moveMode 0 is stepped here: dashX advances 10 per tick toward 100 past x in the facing
	 * direction, then the mode drops to -1.
	 */
	public void updateDash(){
		if(moveMode == 0){
			if(direction == 1){
				// For example, x 50 facing right with dashX 60 steps to 70, 80 and so on until
				// 150, then stops.
				if(!(dashX == -1) && dashX < x +100)
					dashX += 10;
				else if(dashX >= x +100)
					moveMode = -1;
			} else{
				if(!(dashX == -1) && dashX > x -100)
					dashX -= 10;
				else if(dashX <= x -100)
					moveMode = -1;
			}
			// A true result from applyHitbox with 4 ends the dash on the same tick as the step.
			if(GameCanvas.applyHitbox(this,4)) moveMode = -1;
		}
	}

	/**
	 * On the tick moveTimer is 0, the target is placed 20 behind the facing side and 20 lower in
	 * z.
	 */
	public void updateTargets(){
		if(moveTimer == 0){
			if(direction ==1){
				targetX = x -20;
			}else {
				targetX = x +20;
			}
			targetZ = z -20;
		}
		if(moveTimer != -1){
			moveTimer++;
			// The counter goes 0, 1, 2, 3 and resets at 4, so targets are written only on the
			// first of four ticks.
			if(moveTimer > 3){
				moveTimer = -1;
			}
		}
	}

	public void updateBreakable(){
		switch(state){
		case 0: // 立ち状態
			frame = 0;
			timer = 0;
			break;
		case 2: // ダメージ状態
			frame = 1;
			// Blinks on timers 0, 2, 4, 6 and 8, then turns into the drop on timer 10.
			if(timer == 10){
				// At timer 10 the enemy becomes the pattern given by DROP_TABLE, with zero
				// health, anchor and height.
				configure(0, 0, x, y, z, direction, 0, GameCanvas.DROP_TABLE[dropIndex][0], 0, dropIndex);
				frame = GameCanvas.DROP_TABLE[dropIndex][1];
			} else if(timer % 2 == 0){
					if(shown) shown = false;
					else shown = true;
			}
			timer ++;
			break;
		}
	}

	public void scanPlayer(){
		// Uses the x plus z distance to entities[0]; for example, offsets of 6 and 8 give 14 and
		// trigger the pickup.
		if(Math.abs(GameCanvas.entities[0].x - x) + Math.abs(GameCanvas.entities[0].z - z) < 15){
			GameCanvas.entities[0].health += GameCanvas.DROP_TABLE[dropIndex][2];
			if(GameCanvas.entities[0].health > GameCanvas.entities[0].maxHealth)
				GameCanvas.entities[0].health = GameCanvas.entities[0].maxHealth;
			state = -1;
			frame = -1;
		} else if(timer > 130){
			state = -1;
			frame = -1;
		} else if(timer > 100){
			if(timer % 2 == 0){
				if(shown) shown = false;
				else shown = true;
			}
		}
		timer ++;
	}

	public void updateState(){
		int xDif = 0;
		switch(state){
		case 0: // 立ち
			frame = 0;
			timer = 0;
			y = 0;
			phase = 0;
			break;
		case 1: // 攻撃状態1
			// Timer alternates 0 and 1, so phase advances every second tick and cycles 0 to 3.
			if(timer == 0){
				phase ++;
				phase %= 4;
			}
			frame = GameCanvas.COMBO_TABLE[0][phase];
			timer ++;
			timer %= 2;
			break;

		case 2: // ダメージ状態
			if(!active){active = true;}
			// The 5-pixel knockback away from the facing side applies only on the first damage
			// tick, while frame is not yet the damage frame.
			if(frame != GameCanvas.COMBO_TABLE[5][0]){
				frame = GameCanvas.COMBO_TABLE[5][0];
				xDif = (direction == 0?5:-5);
			}
			// Exit is checked before the decrement, so a countdown of 0 on entry returns to
			// standing and leaves countdown at -1.
			if(countdown >= 20 || health <= 0){
				state = 3;
				timer = 0;
				countdown = 0;
			} else if(countdown == 0)
				state = 0;
			countdown --;
			// Pattern 0 is held back only when both isFreeSpace and isBlockedAhead return true;
			// any other pattern always moves.
			if(pattern == 0){
				if(GameCanvas.isFreeSpace(x+xDif, 0, z, width, height))
					if(GameCanvas.isBlockedAhead(x+xDif, 0, z, width, height) ) break;
					else translate(xDif, 0, 0);	
				else
					translate(xDif, 0, 0);
			} else translate(xDif, 0, 0);
			break;

		case 3: // 倒された状態
			// Arc: y falls from 0 to -20 in 5-pixel steps, then returns to 0, moving 8 per tick
			// away from the facing side; phase then becomes 3 and timer counts while the actor
			// lies still.
			if(timer < 40){
				xDif = 0;
				if(y > -20 && timer == 0){
					xDif = xDif + (direction == 0? 8:-8);
					y -= 5;
					phase = 1;
				} else if(y <= -20 && timer == 0){
					timer ++;
					phase = 2; 
				} else if(y != 0 && phase != 3){
					xDif = xDif +(direction == 0? 8:-8);
					y += 5;
				} else  if(y == 0 && phase == 2){
					phase = 3; 
					y = 0;
				} else if(phase == 3 && timer == 25){
					if(health <= 0) timer = 50;
					else {
						if(pattern !=4)
            		      state = 0;
                		else state = 4;
						timer = 0;
						// The 20-pixel shift toward the facing side undoes part of the knockback
						// on recovery.
						xDif = xDif +(direction == 0? -20:20);
						y = 0;
		                phase = 0;
					}
				}
				if(phase == 3) timer ++;

				if(pattern == 0){
					if(!GameCanvas.isFreeSpace(x+xDif, 0, z, width, height) || !GameCanvas.isBlockedAhead(x+xDif, 0, z, width, height))
						translate(xDif, 0, 0);
				} else translate(xDif, 0, 0);
				frame = GameCanvas.COMBO_TABLE[5][phase];
			} else {
				// 倒れた後の点滅と消滅・復帰
				if(timer == 40){
					// Indices -1 and -2 disappear; others are reconfigured into the DROP_TABLE
					// pattern.
					if(dropIndex == - 2 || dropIndex == -1){
						active = false;
						hasTarget = false;
						state = -1;
						frame = -1;
					} else {
						configure(0, 0, x+5, y, z, direction, 0, GameCanvas.DROP_TABLE[dropIndex][0], 0, dropIndex);
						frame = GameCanvas.DROP_TABLE[dropIndex][1];
					}
				} else if(timer % 2 == 0){
					if(shown) shown = false;
					else shown = true;
				}
				timer --;
			}
			break;
		case 4: // 空中攻撃
			if(pattern == 0){
				// Pattern 0 keeps its hit result in hasTarget and chains into state 5 only when
				// attackStage is exactly 1.
				if(timer == 0){
					phase = 0;
				} else if(timer == 2){
					phase ++;
				} else if(timer == 4){
					phase ++;
					hasTarget = GameCanvas.applyHitbox(this,0);
				} else if(timer == 6){
					if(attackStage == 1 && hasTarget)
						state = 5;
					else
	    	            state = 0;
					timer = -1;
				} 
			} else if(pattern == 4){
				if(timer == 0)
					phase = 0;
				else if(timer == 4) phase ++;
				else if(timer == 6){
					// The unsigned shift keeps the value non-negative, so % 3 picks 0, 1 or 2.
					GameCanvas.applyHitbox(this, (GameCanvas.random.nextInt()>>>1)%3);
				} else if(timer == 8) {
		        	state = 0;
					timer = -1;
				}
			} else {
				if(timer == 0)
					phase = 0;
				else if(timer == 6){
					phase ++;
	            } else if(timer == 8){
	                GameCanvas.applyHitbox(this,0);
					phase ++;
				} else if(timer == 10){
	            	state = 0;
					timer = -1;
				}
			}
			frame = GameCanvas.COMBO_TABLE[1][phase];
			timer ++;
			break;
		case 5: // コンボ続け
			if(timer == 0){
				// Only pattern 0 resets phase; other patterns continue from the phase left by the
				// previous state.
				if(pattern == 0){
					phase = 0;
				}
			} else if(timer == 2){
				phase ++;
			} else if(timer == 5){
				hasTarget = GameCanvas.applyHitbox(this, 1);
				// Chaining on to state 6 requires attackStage 2 and a hit from applyHitbox with 1.
				if(attackStage  == 2 && hasTarget)
					state = 6;
				else
    	            state = 0;
				timer = -1;
			}
			frame = GameCanvas.COMBO_TABLE[2][phase];
			timer ++;
			break;
		case 6: // 超コンボ続け
			if(timer == 0){
				phase = 0;
	        } else if(timer == 1 || timer == 2 || timer == 3){
	        	phase ++;
	        } else if(timer == 4){ 
				GameCanvas.applyHitbox(this,2);
				phase ++;
            } else if(timer == 6){
            	state = 0;
               	timer = -1;
				attackStage = 0;
            }
			frame = GameCanvas.COMBO_TABLE[3][phase];
            timer ++;
            break;
        case 11: // 空中コンボ1
			// The facing flips at tick 0 and flips back at tick 5, with a hit at ticks 3 and 8;
			// phase runs 0 to 6.
			if(timer == 0){
				phase = 0;
				if(direction == 0)
					direction = 1;
				else
					direction = 0;
			} else if(timer == 1){
				phase ++;
				if(direction == 1)
					dashX = x + 45;
				else
					dashX = x - 45;
				dashStartZ = z;
				// updateDash ignores mode 1, so dashX moves only where this state sets it.
				moveMode = 1;
			} else if(timer == 3){
				if(direction == 1)
					dashX += 10;
				else
					dashX -= 10;
				GameCanvas.applyHitbox(this,3);
				phase ++;
			} else if(timer == 5){
				moveMode = -1;
				if(direction == 0)
					direction = 1;
				else
					direction = 0;
				phase ++;
			} else if(timer == 6){
				phase ++;
			} else if(timer == 7){
				if(direction == 1)
					dashX = x + 40;
				else
					dashX = x - 40;
				dashStartZ = z;	
				moveMode = 1;
				phase ++;
			} else if(timer == 8){
				if(direction == 1)
					dashX += 10;
				else
					dashX -= 10;
				GameCanvas.applyHitbox(this,3);
				phase ++;
			} else if(timer == 13){
				state = 0;
				timer = -1;
				moveMode = -1;
			}
			frame = GameCanvas.COMBO_TABLE[4][phase];
				timer ++;
			break;
        case 12: // 空中コンボ2
           	if(timer == 0){
				phase = 0;
        	} else if(timer == 1 || timer == 2|| timer == 3 || timer == 4){
            	phase ++;
            } else if(timer == 5){
      			if(direction == 1)
      				dashX = x + 60;
   				else
   					dashX = x - 60;
            	dashStartZ = z;
            	phase ++;
            	// Mode 0 lets updateDash step dashX from the next tick, because updateDash runs
            	// before updateState.
            	moveMode = 0;
            } else if(timer == 10){
            	state = 0;
                timer = -1;
            }
            frame = GameCanvas.COMBO_TABLE[3][phase];
            timer ++;
            break;
		}
	}

	public void update(){
		// State -1 freezes the actor, and patterns outside 0 to 4, -5 and -6 do nothing.
		if(state != -1){
			switch(pattern){
			case 1:
			case 2:
			case 3:
				updateDash();
				updateTargets();
				updateState();
				break;
			case 0:
				updateDash();
				updateTargets();
				updateState();
				break;
			case 4:
				updateDash();
				updateTargets();
				updateState();
				break;
			case -5:
				updateBreakable();
				break;
			case -6:
				scanPlayer();
				break;
			}
		}
	}
}
