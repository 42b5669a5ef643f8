import com.alcatelonetouchx.JavaMagicGameCanvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

public class GameScreen extends JavaMagicGameCanvas implements Runnable, CommandListener, GameCallback {

	boolean running = false;
	int frameDelay = 50;
	public int gameState;

	Image spriteSheet;
	private int[][] cellGrid;
	private int config = 0;
	private int monsterWaveIndex;
	private int currentWave;
	private int monsterActiveCount;
	private int shotCount;
	private int currentLevel;
	private int levelData[][];
	private int lastMonsterIndex;
	int damageScale;
	private boolean bossActive;
	private int[] enemyX;
	private int[] enemyY;
	private int[] enemyHp;
	private int[] enemyType;
	private int mapPositions[][];
	private int mapPositionCount;
	private int ParticleCount;
	Unit[] Particles;
	Enemy[] Monsters;
	Shot[] Shots;

	private void updateShots()
	{
		int strt;
		// strt picks the levelData row that is read when a type 6 shot hits.
		if (currentLevel != 10)
			strt = monsterWaveIndex;
		else
			strt = currentWave;
		int heightShot = 0;

		for (int i = 0; i < shotCount; i++) {
			// This is extra reach added to the monster's bound size. Shot types with no case keep
			// the value from the previous shot in this loop, or 0 for the first.
			switch (Shots[i].shotType) {
            case 0:
                heightShot = 2;
                break;
            case 1:
                heightShot = 10;
                break;
            case 2:
                heightShot = 2;
                break;
            case 3:
                heightShot = 10;
                break;
            case 4:
                heightShot = 2;
                break;
            case 6:
                heightShot = 16;
                break;
            }
			if (Shots[i].shotState <= 1)
			{	//test collision of the shot with monster
				for (int j = 0; j < monsterActiveCount; j++) {
					if ((Monsters[j].motionState > 0) && (Monsters[j].motionState < 100)) {
						// Once this shot has hit, its state is 2 or more, so later monsters in
						// this loop are skipped.
						if (Shots[i].shotState < 2) {
							if (intersectsLine(
									Shots[i].x,
									Shots[i].y,
									Shots[i].x + Shots[i].vx,
									Shots[i].y + Shots[i].vy,
									Monsters[j].x + Monsters[j].boundLeft,
									Monsters[j].y + Monsters[j].boundTop,
									Monsters[j].boundSize
											+ heightShot)) {

								// Types 9 and above never change shotState on a hit, so such a
								// shot keeps flying and can damage every monster it crosses in one
								// frame. It deals damage / 5 without damageScale, and type 5
								// monsters take only immune percent of that.
								if (Shots[i].shotType >= 9)
								{
									if (Monsters[j].monsterType != 5)
										Monsters[j].hp -= (Shots[i].damage) / 5;
									else
										Monsters[j].hp -= (Shots[i].damage
												* Monsters[j].immune / 100) / 5;
								} else {
									switch (Shots[i].shotType) {
									case 0:
									case 1:
									case 2:
										if (Monsters[j].monsterType != 1)
											Monsters[j].hp -= (Shots[i].damage) * damageScale;
										else {
											// immune is a percentage. Resistant types take (100 -
											// immune)% and weak types take (100 + immune)%. With
											// damage 20, immune 25 and damageScale 1 these give 15
											// and 25. Multiplying before dividing keeps the
											// integer result exact here.
											Monsters[j].hp -= (Shots[i].damage)
													* (100 - Monsters[j].immune)
													/ 100 * damageScale;
										}
										break;
									case 4:
										if (Monsters[j].monsterType != 3)
										{
											if (Monsters[j].monsterType == 2)
											{
												Monsters[j].hp -= (Shots[i].damage + Shots[i].damage
														* Monsters[j].immune / 100)
														* damageScale;
											} else {
												Monsters[j].hp -= (Shots[i].damage) * damageScale;
											}
										} else {
											Monsters[j].hp -= (Shots[i].damage)
													* (100 - Monsters[j].immune)
													/ 100 * damageScale;
										}
										break;
									case 3:
										if (Monsters[j].monsterType != 2)
										{
											if (Monsters[j].monsterType == 3)
											{
												Monsters[j].hp -= (Shots[i].damage + Shots[i].damage
														* Monsters[j].immune / 100)
														* damageScale;
											} else {
												Monsters[j].hp -= (Shots[i].damage) * damageScale;
											}
										} else {
											Monsters[j].hp -= (Shots[i].damage)
													* (100 - Monsters[j].immune)
													/ 100 * damageScale;
										}
										break;
									case 6:
										if (Monsters[j].monsterType != 5)
										{
											// The && order matters: levelData is read only when
											// gameState is not 14, and then strt must be at least
											// 1.
											if ((gameState != 14)
													&& (levelData[strt - 1][3] > 2))
											{
												Monsters[j].statusEffect = -1;
												Monsters[j].speedMode = 10;
											}
											Monsters[j].hp -= (Shots[i].damage) * damageScale;
										} else {
											Monsters[j].hp -= (Shots[i].damage + Shots[i].damage
													* Monsters[j].immune / 100)
													* damageScale;
										}
										break;
									}
									// Types 1, 3, 4 and 6 go to state 2 and age through five
									// frames before removal at 7. Other types go to 6 and are
									// removed on the next frame.
									if ((Shots[i].shotType == 1)
											|| (Shots[i].shotType == 3)
											|| (Shots[i].shotType == 4)
											|| (Shots[i].shotType == 6))
										Shots[i].shotState = 2;
									else
										Shots[i].shotState = 6;

									//shot goes to the hit target
									Shots[i].x = Monsters[j].x
											+ Monsters[j].boundLeft;
									Shots[i].y = Monsters[j].y
											+ Monsters[j].boundTop;
								}

								if (Monsters[j].hp <= 0) {
									Monsters[j].hp = 0;
									killEntity(j);
								} else {
									if (Shots[i].shotType == 4)
									{
										// Clearing the low three bits keeps the upper part of
										// motionState and sets the low part to 2. For example, 13
										// becomes 8 + 2 = 10.
										Monsters[j].motionState = (Monsters[j].motionState >> 3 << 3) + 2;
										Monsters[j].statusEffect = 1;
										// Only damage 15, 20, 25 or 30 sets slowCountDown, to 8,
										// 12, 16 or 20. Any other damage leaves it unchanged.
										switch (Shots[i].damage) {
										case 15:
											Monsters[j].slowCountDown = 8;
											break;
										case 20:
											Monsters[j].slowCountDown = 12;
											break;
										case 25:
											Monsters[j].slowCountDown = 16;
											break;
										case 30:
											Monsters[j].slowCountDown = 20;
											break;
										}

										if (Monsters[j].monsterType == 3)
										{
											// immune is subtracted from the countdown. Immune 100,
											// or a result of 0 or less, cancels the slow.
											Monsters[j].slowCountDown -= Monsters[j].immune;
											if (Monsters[j].immune == 100) {
												Monsters[j].slowCountDown = 0;
												Monsters[j].statusEffect = 0;
											} else if (Monsters[j].slowCountDown <= 0) {
												Monsters[j].slowCountDown = 0;
												Monsters[j].statusEffect = 0;
											}
										}
									} else {
										Monsters[j].motionState = (Monsters[j].motionState >> 3 << 3) + 2;
									}

								}
								//splash damage to monsters near the hit one
								if (Shots[i].extraDamage > 0) {
									// Neighbours within approxDistance 32 of the hit monster take
									// extraDamage by the same type rules. Types 6 and 9+ have no
									// case below, so neighbours get only the hit motion state.
									for (int s = 0; s < monsterActiveCount; s++) {
										if ((s != j)
												&& (Monsters[s].motionState > 0)
												&& (Monsters[s].motionState < 100)
												&& (approxDistance(Monsters[s].x,
														Monsters[s].y,
														Monsters[j].x,
														Monsters[j].y) < 32))
										{
											switch (Shots[i].shotType) {
											case 0:
											case 1:
											case 2:
												if (Monsters[s].monsterType != 1)
													Monsters[s].hp -= (Shots[i].extraDamage) * damageScale;
												else {
													Monsters[s].hp -= (Shots[i].extraDamage)
															* (100 - Monsters[s].immune)
															/ 100 * damageScale;
												}
												break;
											case 4:
												if (Monsters[s].monsterType != 3)
												{
													if (Monsters[s].monsterType == 2)
													{
														Monsters[s].hp -= (Shots[i].extraDamage + Shots[i].extraDamage
																* Monsters[s].immune / 100)
																* damageScale;
													} else {
														Monsters[s].hp -= (Shots[i].extraDamage) * damageScale;
													}
												} else {
													Monsters[s].hp -= (Shots[i].extraDamage)
															* (100 - Monsters[s].immune)
															/ 100 * damageScale;
												}
												break;
											case 3:
												if (Monsters[s].monsterType != 2)
												{
													if (Monsters[s].monsterType == 3)
													{
														Monsters[s].hp -= (Shots[i].extraDamage + Shots[i].extraDamage
																* Monsters[s].immune / 100)
																* damageScale;
													} else {
														Monsters[s].hp -= (Shots[i].extraDamage) * damageScale;
													}
												} else {
													Monsters[s].hp -= (Shots[i].extraDamage)
															* (100 - Monsters[s].immune)
															/ 100 * damageScale;
												}
												break;
											}

											if (Monsters[s].hp <= 0) {
												Monsters[s].hp = 0;
												killEntity(s);
											} else {
												if (Shots[i].shotType == 4 && Monsters[s].monsterType != 3)
												{
													Monsters[s].statusEffect = 1;
													Monsters[s].motionState = (Monsters[s].motionState >> 3 << 3) + 2;
													switch (Shots[i].damage) {
													case 15:
														Monsters[s].slowCountDown = 8;
														break;
													case 20:
														Monsters[s].slowCountDown = 12;
														break;
													case 25:
														Monsters[s].slowCountDown = 16;
														break;
													case 30:
														Monsters[s].slowCountDown = 20;
														break;
													}
													if (Monsters[s].monsterType == 3)
													{
														Monsters[s].slowCountDown -= Monsters[s].immune;
														if (Monsters[s].immune == 100) {
															Monsters[s].slowCountDown = 0;
															Monsters[s].statusEffect = 0;
														} else if (Monsters[s].slowCountDown <= 0) {
															Monsters[s].slowCountDown = 0;
															Monsters[s].statusEffect = 0;
														}
													}
												} else {
													Monsters[s].motionState = (Monsters[s].motionState >> 3 << 3) + 2;
												}
											}
										}
									}
								}
							}
						}
					}
				} // end test collision monster

			}
			else {
				// Shots in states 2..6 only age one step per frame; they neither move nor hit.
				Shots[i].shotState++;
			}

			if (Shots[i].shotState < 2) {
				Shots[i].x += Shots[i].vx;
				Shots[i].y += Shots[i].vy;

				//counts the axes on which the shot has passed its target
				int oCount = 0;

				// With zero velocity on an axis, one of that axis's two tests is always true, so
				// it always counts. The shot ends once two counts are reached.
				if ((Shots[i].vx <= 0)
						&& Shots[i].x <= Shots[i].targetX) {
					oCount++;
				}
				if ((Shots[i].vx >= 0)
						&& Shots[i].x >= Shots[i].targetX) {
					oCount++;
				}

				if ((Shots[i].vy <= 0)
						&& Shots[i].y <= Shots[i].targetY) {
					oCount++;
				}
				if ((Shots[i].vy >= 0)
						&& Shots[i].y >= Shots[i].targetY) {
					oCount++;
				}

				if (oCount > 1) {
					Shots[i].shotState = 6;
				}
				// The playfield spans 0..320 pixels on both axes.
				if (Shots[i].x < 0 || Shots[i].x > 320 || Shots[i].y < 0
						|| Shots[i].y > 320) //out of screen
				{
					Shots[i].shotState = 6;
				}
			}

			if (Shots[i].shotState > 6) {
				//remove Shot[i] by shifting the following shots down
				for (int j = i; j < (shotCount - 1); j++) {
					Shots[j].shotType = Shots[j + 1].shotType;
					Shots[j].vx = Shots[j + 1].vx;
					Shots[j].vy = Shots[j + 1].vy;
					Shots[j].targetType = Shots[j + 1].targetType;
					Shots[j].angle = Shots[j + 1].angle;
					Shots[j].x = Shots[j + 1].x;
					Shots[j].y = Shots[j + 1].y;
					Shots[j].targetX = Shots[j + 1].targetX;
					Shots[j].targetY = Shots[j + 1].targetY;
					Shots[j].damage = Shots[j + 1].damage;
					Shots[j].extraDamage = Shots[j + 1].extraDamage;
					Shots[j].attack = Shots[j + 1].attack;
					Shots[j].shotStyle = Shots[j + 1].shotStyle;
					Shots[j].shotState = Shots[j + 1].shotState;
					Shots[j].animationFrame = Shots[j + 1].animationFrame;
				}

				shotCount--;
			}
		} //end for shot
	}

	private void initUnits() {
		enemyX = null;
		enemyY = null;
		enemyHp = null;
		enemyType = null;

		lastMonsterIndex = config;	
		enemyX = new int[lastMonsterIndex];
		enemyY = new int[lastMonsterIndex];
		enemyHp = new int[lastMonsterIndex];
		enemyType = new int[lastMonsterIndex];

		for (int p = 0; p < lastMonsterIndex; p++) {
			enemyX[p] = randomInt(0, 100);
			int map = randomInt(0, mapPositionCount);
			enemyHp[p] = -48;
			enemyType[p] = mapPositions[map][1];
			// Row 4 and type 5 give (4 + 1 + 5 / 3) * 16 = 96, since 5 / 3 is 1 in integer
			// division.
			enemyY[p] = (mapPositions[map][0] + 1 + enemyType[p] / 3) * 16;
		}
		bossActive = true;
	}
	
	/**
	 * Returns degrees from (x1,y1) toward (x2,y2). atan alone gives only -90..90, so the quadrant
	 * picks the offset. dx -10, dy 10 gives 180 - 45 = 135, and dx 10, dy -10 gives 360 - 45 =
	 * 315. dy 0 with dx > 0 gives 360. The cast truncates toward zero.
	 */
	private int angleTo(int x1, int y1, int x2, int y2) {
		double dx = (double) (x2 - x1);
		double dy = (double) (y2 - y1);
		double r = MathUtil.atan(dy / dx);
		double degree = (r / 3.141592653589793) * 180.0;

		int base = (int) degree;
		int angle;
		if ((dx > 0) && (dy > 0)) {
			angle = base;
		} else if ((dx < 0) && (dy > 0)) {
			angle = 180 + base;
		} else if ((dx < 0) && (dy < 0)) {
			angle = 180 + base;
		} else {
			angle = 360 + base;
		}
		return angle;
	}
	
	private void updateTowers() {
		boolean hasTarget = false;
		int monsterTest = 0;

		// attackDelay counts up to firingSpeed and wraps to 0. A tower looks for targets only on
		// the frame it wraps, which also ends its attacking flag.
		for (int i = 0; i < ParticleCount; i++) {
			Particles[i].attackDelay++;
			if (Particles[i].attackDelay >= Particles[i].firingSpeed) {
				Particles[i].attackDelay = 0;
				if (Particles[i].isAttacking)
				//change from attack to default (no attack)
				{
					Particles[i].isAttacking = false;
				}
			}

			if (Particles[i].attackDelay == 0)
			{
				if (Particles[i].towerIndex == 5)
				{
					// The scan runs in list order and stops at the first match, so the first
					// monster in range is chosen, not the nearest.
					while (!hasTarget && (monsterTest < monsterActiveCount)) {
						if ((Monsters[monsterTest].x > 0)
								&& (Monsters[monsterTest].x < 320)
								&& (Monsters[monsterTest].y > 0)
								&& (Monsters[monsterTest].y < 320)
								&& (Monsters[monsterTest].motionState > 0)
								&& (Monsters[monsterTest].motionState < 100)
								&& (Monsters[monsterTest].isFly == 0)) {
							if (approxDistance(Particles[i].x,
									Particles[i].y, Monsters[monsterTest].x,
									Monsters[monsterTest].y) < Particles[i].attackRadius) {
								Particles[i].isAttacking = true;
								hasTarget = true;
							}
						}
						monsterTest++;
					}
					if (hasTarget) {
						// Cells are 16 pixels with towers at cell centres, e.g. x 88 gives (88 -
						// 8) >> 4 = 5. The first index comes from x and the second from y. The 5x5
						// block is written first, the inner 3x3 overwrites it, and cells outside
						// 0..19 are skipped.
						for (int cellGridY = ((Particles[i].x - 8) >> 4) - 2; cellGridY < ((Particles[i].x - 8) >> 4) + 3; cellGridY++) {
							for (int cellGridX = ((Particles[i].y - 8) >> 4) - 2; cellGridX < ((Particles[i].y - 8) >> 4) + 3; cellGridX++) {
								if ((cellGridY > -1) && (cellGridY < 20)
										&& (cellGridX > -1) && (cellGridX < 20)) {
									// attackPower is shifted past the low three bits, which hold
									// the code added last: 0 outer, 3 inner.
									cellGrid[cellGridY][cellGridX] = 0x4000
											+ (Particles[i].attackPower << 3)
											+ 0;
								}
							}
						}

						for (int cellGridY = ((Particles[i].x - 8) >> 4) - 1; cellGridY < ((Particles[i].x - 8) >> 4) + 2; cellGridY++) {
							for (int cellGridX = ((Particles[i].y - 8) >> 4) - 1; cellGridX < ((Particles[i].y - 8) >> 4) + 2; cellGridX++) {
								if ((cellGridY > -1) && (cellGridY < 20)
										&& (cellGridX > -1) && (cellGridX < 20)) {
									cellGrid[cellGridY][cellGridX] = 0x2000
											+ (Particles[i].attackPower << 3)
											+ 3;
								}
							}
						}
					}
					// Unlike the loops above, this write relies on the tower's x and y lying in
					// 8..327.
					cellGrid[(Particles[i].x - 8) >> 4][(Particles[i].y - 8) >> 4] = 0; //tower
					hasTarget = false;
					monsterTest = 0;
				} else if (Particles[i].towerIndex == 7)
				{
					// Type 7 ignores isFly and takes only monsters in motionState 1..7. Setting 8
					// moves that monster out of this range, so it is not picked again.
					while (!hasTarget && (monsterTest < monsterActiveCount)) {
						if ((Monsters[monsterTest].x > 0)
								&& (Monsters[monsterTest].x < 320)
								&& (Monsters[monsterTest].y > 0)
								&& (Monsters[monsterTest].y < 320)
								&& (Monsters[monsterTest].motionState > 0)
								&& (Monsters[monsterTest].motionState < 8)) {
							if (approxDistance(Particles[i].x,
									Particles[i].y, Monsters[monsterTest].x,
									Monsters[monsterTest].y) < Particles[i].attackRadius) {
								Particles[i].isAttacking = true;
								Monsters[monsterTest].motionState = 8;
								Monsters[monsterTest].weaponIndex = Particles[i].attackPower;
								Particles[i].attackDelay = 1;
								hasTarget = true;
							}
						}
						monsterTest++;
					}
					hasTarget = false;
					monsterTest = 0;
				} else {
					// 400 caps shotCount, so Shots must hold at least 400 entries.
					if (shotCount < 400)
					{
						while (!hasTarget && (monsterTest < monsterActiveCount)) {
							if ((Monsters[monsterTest].x > 0)
									&& (Monsters[monsterTest].x < 320)
									&& (Monsters[monsterTest].y > 0)
									&& (Monsters[monsterTest].y < 320)
									&& (Monsters[monsterTest].motionState > 0)
									&& (Monsters[monsterTest].motionState < 100)
									&& ((Monsters[monsterTest].isFly == 0) && ((Particles[i].tower_attack == 0) || (Particles[i].tower_attack == 2))
									|| ((Monsters[monsterTest].isFly == 1) && ((Particles[i].tower_attack == 1) || (Particles[i].tower_attack == 2))))) {
								int distance = approxDistance(Particles[i].x,
										Particles[i].y,
										Monsters[monsterTest].x,
										Monsters[monsterTest].y);
								if (distance < Particles[i].attackRadius) {
									Particles[i].isAttacking = true;
									// The angle is built from |dx| only, so the signs are restored
									// below from the relative position. sin and cos results are
									// divided by 100, e.g. shotSpeed 8 with cos 71 gives 5.
									int angle = tanTable((Math.abs(Particles[i].x
											- Monsters[monsterTest].x) * 100)
											/ distance);
									int shot_speed_x = (Particles[i].shotSpeed
											* cos(angle) / 100);
									int shot_speed_y = (Particles[i].shotSpeed
											* sin(angle) / 100);
									int range_x = (Particles[i].attackRadius
											* cos(angle) / 100);
									int range_y = (Particles[i].attackRadius
											* sin(angle) / 100);
									if (Particles[i].x > Monsters[monsterTest].x) {
										shot_speed_x *= -1;
										range_x *= -1;
									}
									if (Particles[i].y > Monsters[monsterTest].y) {
										shot_speed_y *= -1;
										range_y *= -1;
									}
									int mtarget_X, mtarget_Y;
									// The target is the edge of the tower's range along the aim
									// line, so the shot flies until it reaches range or hits
									// something.
									mtarget_X = range_x
											+ Particles[i].x;
									mtarget_Y = range_y
											+ Particles[i].y;
									//create shot (projectile)
									Shots[shotCount].shotType = Particles[i].towerIndex;
									Shots[shotCount].vx = shot_speed_x;
									Shots[shotCount].vy = shot_speed_y;
									Shots[shotCount].targetType = Particles[i].tower_attack;
									Shots[shotCount].angle = angle;
									Shots[shotCount].x = Particles[i].x;
									Shots[shotCount].y = Particles[i].y;
									Shots[shotCount].targetX = mtarget_X;
									Shots[shotCount].targetY = mtarget_Y;
									Shots[shotCount].damage = Particles[i].attackPower;
									Shots[shotCount].extraDamage = Particles[i].splashDamage;
									Shots[shotCount].attack = Particles[i].tower_attack;
									Shots[shotCount].shotStyle = Particles[i].shotStyle;
									Shots[shotCount].shotState = 0;
									// animationFrame holds the angle from the monster back to the
									// tower, in degrees.
									Shots[shotCount].animationFrame = angleTo(
											Monsters[monsterTest].x,
											Monsters[monsterTest].y,
											Particles[i].x,
											Particles[i].y);
									Particles[i].attackDelay = 1;
									hasTarget = true;
									shotCount++;
								}
							}
							monsterTest++;
						}
						hasTarget = false;
						monsterTest = 0;
					}
				}
			}
		}
	}
	
}
