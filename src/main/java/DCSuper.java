/*
 * Runs a staged start-up and then a per-call state machine over a TileLayer board. While loading,
 * update runs one of six steps per call and render draws the first half of a progress bar from
 * stepIndex. When the steps are done, mainBoard becomes pendingBoard and is copied into
 * activeBoard at the start of the next update. After that, each update either advances a pending
 * screen transition on the active board or routes the key to the current screen and its panel. The
 * transition tears down the old screen, builds panels in slices, waits for pending resources and
 * then holds briefly. render, onInput and setState read the same activeBoard and do less, or
 * nothing, while loading or during a transition.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DCSuper extends GameMidlet {
	/**
	 * Built in loading step 3. reset releases its static panels and queues its current tile again.
	 */
	private TileLayer mainBoard;

	/**
	 * The board that update, render and input use. It changes only when update copies pendingBoard
	 * into it, before any key is handled.
	 */
	private TileLayer activeBoard;

	/**
	 * Set to mainBoard once loading ends. It is copied into activeBoard at the start of the next
	 * post-load update.
	 */
	private TileLayer pendingBoard;

	/**
	 * Becomes true after the last loading step. reset checks it to decide whether mainBoard exists
	 * and can be torn down.
	 */
	private boolean initialized2;

	/**
	 * True from the first update until every step has run. render, onInput and setState check it
	 * first.
	 */
	private boolean loading;

	/**
	 * Set to 6 before loading starts. render divides by it whenever loading is true.
	 */
	private int stepCount;

	/**
	 * Index of the next loading step. render shows stepIndex * 50 / stepCount, so after 3 of 6
	 * steps the bar reads 25.
	 */
	private int stepIndex;

	/**
	 * Starts at 0 and is refreshed from activeBoard.getProgress() after each post-load update.
	 * render draws the second half of the bar until the value becomes -1, and after that it is
	 * never read again.
	 */
	private int boardProgress;

	/**
	 * Makes loadImages read its table only once. reset clears it so the table is read again after
	 * Device.setLanguage.
	 */
	private boolean tablesLoaded;

	/**
	 * The style objects are created in step 1 and passed to GameScreen in step 3, so step 1 must
	 * come first. If step 1 throws IOException, the exception is swallowed and any style not yet
	 * assigned stays null.
	 */
	private BitmapFont buttonStyle;

	private BitmapFont normalStyle;

	private BitmapFont focusStyle;

	/**
	 * Does one unit of work per call: a loading step, a slice of a transition, or one key. Any
	 * exception is printed and swallowed, so one failing call does not stop later calls.
	 */
	public final void update(int key) {
		try {
			if (!initialized2) {
				DCSuper self = this;
				// Loading runs one step per call so the progress bar can be drawn in between.
				if (!loading) {
					// The first call only arms the loader and runs no step, so the first frame
					// drawn shows 0 progress.
					self.stepCount = 6;
					self.stepIndex = 0;
					self.loading = true;
				} else if (self.stepIndex < self.stepCount) {
					// The step order matters. ResourceReader is initialized before frames and
					// pending work use it, and the fonts exist before GameScreen receives them.
					switch (self.stepIndex) {
						case 0: {
							ResourceReader
								.initialize();
							break;
						}
						case 1: {
							DCSuper dcs = self;
							try {
								Object unused = null;
								Object unused1 = null;
								Object unused2 = null;
								// These are MIDP font constants: proportional plain small,
								// proportional bold small, and proportional bold medium.
								Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
								Font font1 = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
								Font font2 = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
								Image image = Device.getImage(65541);
								Image image1 = Device.getImage(65540);
								Image image2 = Device.getImage(65539);
								dcs.buttonStyle = new BitmapFont(
									image, Device
										.getResource(65538), font, 0, -1);
								dcs.normalStyle = new BitmapFont(
									image1, Device
										.getResource(65537), font1,
									0xFFFFFF, 0);
								dcs.focusStyle = new BitmapFont(
									image2, Device
										.getResource(65536), font2,
									0xFFFF00, 0);
								BitmapFont focusStyle = dcs.focusStyle;
								BitmapFont normalStyle = dcs.normalStyle;
								BitmapFont normalStyle2 = dcs.normalStyle;
								BitmapFont normalCopy = normalStyle;
								// These ListItem fields are static and shared by every panel, so
								// they must be set before any panel is built. The normal font and
								// the label font are the same object.
								ListItem.focusFont = focusStyle;
								ListItem.normalFont = normalCopy;
								ListItem.labelFont = normalStyle2;
								Device
									.setDefaultFont(dcs.normalStyle);
							} catch (IOException ioe) {
							}
							break;
						}
						case 2: {
							SpriteFrame[] leftFrames = ResourceReader
								.loadFrames(new int[] {
									196780, 196781,
									196782 });
							SpriteFrame[] rightFrames = ResourceReader
								.loadFrames(new int[] {
									196777, 196778,
									196779 });
							AnimationPlayer leftAnim = new AnimationPlayer(
								leftFrames, true);
							AnimationPlayer rightAnim = new AnimationPlayer(
								rightFrames, true);
							AnimationPlayer anim = leftAnim;
							ListItem.topMarker = leftAnim;
							ListItem.bottomMarker = rightAnim;
							ListItem.topMarkerHeight = 0;
							// Each marker height becomes the tallest sequence bound plus 2. For
							// example, sequences 10 and 14 pixels tall give 16. After the loop,
							// each player is left on its last sequence.
							for (
								int seq = 0; seq < anim
									.sequenceCount(); seq++) {
								anim.setSequence(
									seq, -1, true);
								ListItem.topMarkerHeight = Math
									.max(
										ListItem.topMarkerHeight,
										anim
											.getBoundsHeight() + 2);
							}
							ListItem.bottomMarkerHeight = 0;
							for (int seq = 0; seq < rightAnim
								.sequenceCount(); seq++) {
								rightAnim.setSequence(
									seq, -1, true);
								ListItem.bottomMarkerHeight = Math
									.max(
										ListItem.bottomMarkerHeight,
										rightAnim
											.getBoundsHeight() + 2);
							}
							break;
						}
						case 3: {
							self.mainBoard = new TileLayer(
								65547, new GameScreen(
									self, self.focusStyle,
									self.buttonStyle,
									self.normalStyle));
							break;
						}
						case 4: {
							self.loadImages();
							break;
						}
						case 5: {
							// pendingCount() is read once, so every resource pending now is
							// processed.
							for (
								int k = 0, count = ResourceReader
									.pendingCount(); k < count; k++) {
								ResourceReader
									.processPending();
							}
							break;
						}
					}
					// After step 5 the index reaches 6, and the next call takes the finishing
					// branch.
					self.stepIndex++;
				} else {
					self.initialized2 = true;
					self.loading = false;
					self.pendingBoard = self.mainBoard;
					self.resetTiming();
				}
			} else {
				// The board is swapped here, before input, so one call never mixes two boards.
				if (pendingBoard != activeBoard) {
					activeBoard = pendingBoard;
				}

				if (activeBoard != null) {
					TileLayer board = activeBoard;
					int keyCode = key;
					TileLayer layer = board;
					// A lastTile other than -1 means a transition to that tile is pending.
					// Otherwise the key goes to the current screen.
					if (board.pendingTile != -1) {
						TileLayer layer1 = layer;
						GameMidlet.skipFrame = true;

						// The commit at the end sets lastTile to -1. The loop runs again in the
						// same call only if enterScreen or applyTile queues another tile.
						while (layer1.pendingTile != -1) {

							// Set-up stage. It tears down what the old screen needs released and
							// works out how many steps the new one takes.
							if (!layer1.inTransition) {
								byte oldTile = layer1.currentTile != -1 ? layer1.tileGroups[layer1.currentTile]
									: -1;
								byte newTile = layer1.tileGroups[layer1.pendingTile];
								if (layer1.currentTile != -1) {
									if (oldTile != -1) {
										// Leaving a tile group for a different group that does not
										// match it releases every visited group except the new
										// one. That means their screens and any static tile
										// panels in them, and each released group is marked not
										// visited.
										if (oldTile != newTile
											&& !GameScreen
												.isKeyEnabled(
													oldTile,
													newTile)) {
											int length = layer1.visited.length;

											while (--length >= 0) {
												if (layer1.visited[length] == true
													&& length != newTile) {
													layer1.owner
														.releaseScreens(length);
													int otherLength = layer1.tileGroups.length;

													while (--otherLength >= 0) {
														if (layer1.tileGroups[otherLength] == length
															&& layer1
																.isStatic(otherLength)) {
															layer1
																.releasePanel(otherLength);
														}
													}

													layer1.visited[length] = false;
												}
											}
										}
									} else if (layer1
										.isStatic(layer1.currentTile)) {
										layer1
											.releasePanel(layer1.currentTile);
									}

									// After onReset, the current panel, chain and cells are
									// dropped so nothing refers to the screen being left.
									layer1.owner
										.onReset(
											layer1.currentTile,
											layer1.pendingTile);
									TileLayer layer2 = layer1;
									layer2.currentPanel = null;
									layer2.chainTargets = null;
									layer2.cells = null;
									Device
										.cleanUp();
								}

								// phase counts onStateChange steps. It is nonzero only when
								// entering a new group that does not match the old one.
								layer1.phase = 0;
								if (newTile != -1
									&& newTile != oldTile) {
									if (!GameScreen
										.isKeyEnabled(
											newTile,
											oldTile)) {
										layer1.phase = layer1.owner
											.getLoadSteps(newTile);
									}

									// Two passes, one to count and one to fill, so pendingPanels is
									// exactly sized. It lists the static tiles of the new group
									// that still have no panel.
									int matches = 0;

									for (
										int j = 0; j < layer1.tileGroups.length; j++) {
										if (layer1.tileGroups[j] == newTile
											&& layer1
												.isStatic(j)
											&& layer1.panels[j] == null) {
											matches++;
										}
									}

									layer1.pendingPanels = new short[matches];
									int pos = 0;

									for (
										int idx = 0; idx < layer1.tileGroups.length; idx++) {
										if (layer1.tileGroups[idx] == newTile
											&& layer1
												.isStatic(idx)
											&& layer1.panels[idx] == null) {
											layer1.pendingPanels[pos++] = (short) idx;
										}
									}
								} else {
									// Within the same group, only the target tile itself may need
									// a panel built.
									int lastTile = layer1.pendingTile;
									if (layer1
										.isStatic(lastTile)
										&& layer1.panels[lastTile] == null) {
										layer1.pendingPanels = new short[] { (short) lastTile };
									} else {
										layer1.pendingPanels = new short[0];
									}
								}

								// duration is the total number of steps. For example, phase 2,
								// cycles 3 and 4 panels give 9 steps. Steps 0–1 call
								// onStateChange, steps 2–4 call handleAction with 0 to 2, and
								// steps 5–8 build pendingPanels[0] to [3].
								layer1.cycles = layer1.owner
									.getTransitionTime(layer1.pendingTile);
								layer1.duration = layer1.phase
									+ layer1.cycles
									+ layer1.pendingPanels.length;
								layer1.remaining = 75;
								// When duration is 0, timing stays false and execution falls
								// straight through to the commit in this same call.
								if (layer1.duration > 0) {
									layer1.owner
										.setSoundOn(true);
									layer1.elapsed = 0;
									layer1.inTransition = true;
									layer1.awaitingResources = false;
									Device
										.cleanUp();
									// The steps begin on the next call. Until the transition ends,
									// render shows paintProgress.
									break;
								}
							} else {
								if (layer1.elapsed < layer1.duration) {
									long startMillis = System
										.currentTimeMillis();

									// Work through the steps for at most 50 ms per call.
									int spent;
									do {

										// While awaiting resources, elapsed counts processPending calls
										// against the pending count saved when awaitingResources was set.
										if (layer1.awaitingResources) {
											ResourceReader
												.processPending();
										} else {
											int step;
											if ((step = layer1.elapsed) < layer1.phase) {
												byte tile = layer1.tileGroups[layer1.pendingTile];

												layer1.owner
													.onStateChange(
														tile,
														step);
											} else {
												int rest;
												if ((rest = step
													- layer1.phase) < layer1.cycles) {
													layer1.owner
														.handleAction(
															layer1.pendingTile,
															rest);
												} else {
													int frameIdx = rest
														- layer1.cycles;
													short frame = layer1.pendingPanels[frameIdx];
													TileLayer layer2 = layer1;

													// When isScreenAvailable is false, no panel is built,
													// but the step still counts.
													if (layer1.owner
														.isScreenAvailable(frame)) {
														// Build the panel for this tile from its packed record.
														byte[] data = layer2.tileData;
														// The record layout is: item count, x, y, a panel
														// byte, a 4-byte label id, an image block, an align
														// byte, then two slot and value byte pairs, then one
														// entry per item, each starting with a kind byte.
														int pos = layer2.recordOffsets[frame];
														byte count = data[pos++];
														Vector vector = new Vector();

														byte x;
														byte y;
														ListItem item;
														int labelIndex;
														Image[][] images = new Image[1][];
														AnimationPlayer[] players = new AnimationPlayer[1];

														String text;
														int cursor;
														x = data[pos++];
														y = data[pos++];
														item = new ListItem();
														layer2.owner
															.updateOptionState(
																frame,
																item,
																0);
														layer2.owner
															.setItem(
																frame,
																item,
																x,
																count,
																y);
														GameScreen
															.showPanel(
																item,
																data[pos++]);
														labelIndex = TileLayer
															.readInt(
																data,
																pos);
														pos += 4;
														text = layer2.owner
															.getLabel(
																frame,
																labelIndex,
																-1);
														// loadImages fills images[0] and players[0] and
														// returns the offset just past the image block.
														cursor = TileLayer
															.loadImages(
																data,
																pos,
																1,
																images,
																players);

														Image firstImage = images[0] == null ? null
															: images[0][0];
														AnimationPlayer player = players[0];
														byte align = data[cursor++];
														// The button is set only when there is text, a
														// player or an image. A player takes priority over
														// an image.
														if ((text != null && text
															.length() != 0)
															|| player != null
															|| firstImage != null) {
															if (player != null) {
																GameScreen
																	.setButton(
																		item,
																		text,
																		player,
																		align);
															} else {
																GameScreen
																	.setButtonImage(
																		item,
																		text,
																		firstImage,
																		align);
															}
														}

														byte slotA = data[cursor++];
														int valueA;
														// A value byte of 255 means the slot has no target.
														// Otherwise the slot and value are stored as a pair.
														// For example, slot 3 with value 12 adds [3, 12],
														// and a panel result of {0, 3} later applies tile
														// 12.
														if (((valueA = data[cursor++] & 255)) != 255) {
															vector
																.addElement(new Integer(
																	slotA));
															vector
																.addElement(new Integer(
																	valueA));
														}

														// setDataValue is called for the slot even when its
														// value is 255.
														layer2.owner
															.setDataValue(
																item,
																slotA,
																0);
														byte slotB = data[cursor++];

														int valueB;
														if (((valueB = data[cursor++] & 255)) != 255) {
															vector
																.addElement(new Integer(
																	slotB));
															vector
																.addElement(new Integer(
																	valueB));
														}

														layer2.owner
															.setDataValue(
																item,
																slotB,
																1);

														// Kinds 0 and 4 add a link item; kind 4 always
														// passes kind 1 and value -1. Kind 1 adds a pair
														// with sub-labels. Kinds 2 and 3 are skipped by
														// fixed byte counts around their image blocks, which
														// keeps the cursor aligned for the next entry.
														for (
															int itemIndex = 0; itemIndex < count; itemIndex++) {
															byte kind;
															switch (kind = data[cursor++]) {
																case 0: {
																	int labelId = TileLayer
																		.readInt(
																			data,
																			cursor);
																	cursor += 4;
																	String caption = layer2.owner
																		.getLabel(
																			frame,
																			labelId,
																			itemIndex);

																	cursor = TileLayer
																		.loadImages(
																			data,
																			cursor,
																			3,
																			images,
																			players);
																	Image[] itemImages = images[0];

																	AnimationPlayer itemPlayer = players[0];
																	short value = TileLayer.toTileIndex(data[cursor++]);
																	layer2.owner
																		.setLinkItem(
																			frame,
																			item,
																			itemIndex,
																			kind,
																			caption,
																			itemPlayer,
																			itemImages,
																			value);
																	break;
																}

																case 1: {
																	int labelId = TileLayer
																		.readInt(
																			data,
																			cursor);
																	cursor += 4;
																	String caption = layer2.owner
																		.getLabel(
																			frame,
																			labelId,
																			itemIndex);
																	int pairCursor = TileLayer
																		.loadImages(
																			data,
																			cursor,
																			4,
																			images,
																			players);
																	Image[] itemImages = images[0];

																	AnimationPlayer itemPlayer = players[0];
																	byte subCount;
																	// The subCount byte sizes subLabels. It is followed
																	// by subCount 4-byte label ids and then an image
																	// block of subCount entries.
																	String[] subLabels = new String[(subCount = data[pairCursor++])];

																	for (
																		int k = 0; k < subCount; k++) {
																		int subLabelId = TileLayer
																			.readInt(
																				data,
																				pairCursor);
																		pairCursor += 4;
																		subLabels[k] = layer2.owner
																			.getLabel(
																				frame,
																				subLabelId,
																				itemIndex);
																	}

																	cursor = TileLayer
																		.loadImages(
																			data,
																			pairCursor,
																			subCount,
																			images,
																			players);
																	Image[] pairImages = images[0];

																	AnimationPlayer pairPlayer = players[0];
																	short pairValue = TileLayer.toTileIndex(data[cursor++]);
																	layer2.owner
																		.setLinkItemPair(
																			frame,
																			item,
																			itemIndex,
																			caption,
																			itemPlayer,
																			itemImages,
																			subLabels,
																			pairPlayer,
																			pairImages,
																			pairValue);
																	break;
																}

																case 2: {
																	cursor += 4;
																	cursor = TileLayer
																		.loadImages(
																			data,
																			cursor,
																			4,
																			images,
																			players);
																	cursor += 3;
																	break;
																}

																case 3: {
																	cursor += 9;
																	cursor = TileLayer
																		.loadImages(
																			data,
																			cursor,
																			3,
																			images,
																			players);
																	cursor += 2;
																	break;
																}

																case 4: {
																	int labelId = TileLayer
																		.readInt(
																			data,
																			cursor);
																	cursor += 4;
																	String caption = layer2.owner
																		.getLabel(
																			frame,
																			labelId,
																			itemIndex);

																	cursor = TileLayer
																		.loadImages(
																			data,
																			cursor,
																			1,
																			images,
																			players);
																	Image[] itemImages = images[0];

																	AnimationPlayer itemPlayer = players[0];
																	layer2.owner
																		.setLinkItem(
																			frame,
																			item,
																			itemIndex,
																			1,
																			caption,
																			itemPlayer,
																			itemImages,
																			-1);
																	break;
																}
															}
														}

														// updateOptionState is called with 0 and 1 around
														// building a panel, and with 2 and 3 around
														// activating it on entry.
														layer2.owner
															.updateOptionState(
																frame,
																item,
																1);
														layer2.owner
															.layoutPanel(item);

														item.setSelectedIndex(0);
														// Storing the panel in panels means later set-up
														// counts skip this tile, so the panel is not built
														// twice.
														layer2.panels[frame] = item;
														// When a panel has no slot pairs, slotPairs for that
														// tile is left as it was, and the key handler skips
														// the lookup when it is null.
														if (vector.size() > 0) {
															short[] extras = new short[vector
																.size()];

															for (
																int k = 0; k < vector
																	.size(); k++) {
																extras[k] = (short) ((Integer) vector
																	.elementAt(k))
																	.intValue();
															}

															layer2.slotPairs[frame] = extras;
														}
													}
												}
											}
										}

										// elapsed advances even when no panel was built. This
										// keeps the step numbers in line with phase and cycles.
										layer1.elapsed++;
										spent = (int) (System
											.currentTimeMillis() - startMillis);
									} while (layer1.elapsed < layer1.duration
										&& spent < 50);
									// Work done so far is kept. The remaining steps resume on the
									// next call from elapsed.
									break;
								}

								// Pending resources are done. The group is marked visited, then a
								// 150 ms hold runs before the commit.
								if (layer1.awaitingResources) {
									byte tile;
									if ((tile = layer1.tileGroups[layer1.pendingTile]) != -1) {
										layer1.visited[tile] = true;
									}

									TileLayer layer2 = layer1;
									long now = System
										.currentTimeMillis();
									// The first call stamps lastTime. Later calls leave the update
									// until 150 ms have passed, then clear finished so the next
									// hold starts fresh.
									if (!layer2.holding) {
										layer2.holding = true;
										layer2.lastTime = now;
									}

									int waited = (int) (now - layer2.lastTime);
									int unusedCount = 0;
									int expired;
									if (waited < 150) {
										expired = 0;
									} else {
										layer2.holding = false;
										expired = 1;
									}

									if (expired == 0) {
										break;
									}

									layer1.owner
										.setSoundOn(false);
									layer1.inTransition = false;
								} else {
									// Once the build steps are done, the pending resource count
									// becomes the new duration. If nothing is pending, it goes
									// straight to the hold.
									layer1.duration = ResourceReader
										.pendingCount();
									if (layer1.duration <= 0) {
										byte tile;
										if ((tile = layer1.tileGroups[layer1.pendingTile]) != -1) {
											layer1.visited[tile] = true;
										}

										TileLayer layer2 = layer1;
										long now = System
											.currentTimeMillis();
										if (!layer2.holding) {
											layer2.holding = true;
											layer2.lastTime = now;
										}

										int waited = (int) (now - layer2.lastTime);
										int unusedCount = 0;
										int expired;
										if (waited < 150) {
											expired = 0;
										} else {
											layer2.holding = false;
											expired = 1;
										}

										if (expired == 0) {
											break;
										}

										layer1.owner
											.setSoundOn(false);
										layer1.inTransition = false;
									} else {
										layer1.elapsed = 0;
										layer1.awaitingResources = true;
										break;
									}
								}
							}

							// Commit: the target becomes the current tile and the previous one is
							// passed to enterScreen.
							int prevTile = layer1.currentTile;
							layer1.currentTile = layer1.pendingTile;
							layer1.pendingTile = -1;

							// History is cut back to the newest entry equal to the new tile. If
							// there is no such entry, the depth is unchanged.
							int depth = layer1.historyDepth;
							while (--depth >= 0) {
								if (layer1.history[depth] == layer1.currentTile) {
									layer1.historyDepth = depth;
									break;
								}
							}

							int newCurrent = layer1.currentTile;
							TileLayer layer2 = layer1;
							// Tile numbers fall into ranges. Below staticCount is a tile with a
							// ListItem panel. The next extraCount tiles have chains, indexed from
							// baseIndex. Later tiles have cell pairs, indexed from pairBase.
							// Chains and cell pairs are built on first use.
							if (newCurrent < layer2.staticCount) {
								int index = newCurrent;
								TileLayer layer3 = layer2;
								layer2.currentPanel = layer2.panels[index];
								// When active is true, the panel starts at entry 0. Otherwise the
								// selection saved in savedSelections is restored, read as an unsigned
								// byte.
								if (layer3.active) {
									layer3.currentPanel
										.setSelectedIndex(0);
								} else {
									layer3.currentPanel
										.setSelectedIndex(layer3.savedSelections[layer3.currentTile] & 255);
								}

								layer3.owner
									.updateOptionState(
										index,
										layer3.currentPanel,
										2);
								layer3.currentPanel
									.activate();
								layer3.owner
									.updateOptionState(
										index,
										layer3.currentPanel,
										3);
								layer3.recording = GameScreen
									.isSelectable(index);
							} else if (newCurrent < layer2.staticCount
								+ layer2.extraCount) {
								int index = newCurrent;
								TileLayer layer3 = layer2;
								if (layer2.subTiles[index
									- layer3.baseIndex] == null) {
									layer3.buildSubTiles(index);
								}

								layer3.chainTargets = layer3.subTiles[index
									- layer3.baseIndex];
								layer3.recording = GameScreen
									.isSelectable(index);
							} else {
								int index = newCurrent;
								TileLayer layer3 = layer2;
								if (layer2.pairTiles[index
									- layer3.pairBase] == null) {
									layer3.buildPairTiles(index);
								}

								layer3.cells = layer3.pairTiles[index
									- layer3.pairBase];
								layer3.recording = false;
							}

							layer1.owner
								.enterScreen(prevTile,
									layer1.currentTile,
									layer1.currentPanel);
							// A cell-pair tile redirects at once: cells[0] if the owner reports
							// the tile enabled, otherwise cells[1].
							if (layer1.cells != null) {
								int nextTile = layer1.currentTile;
								TileLayer layer3 = layer1;
								if (layer1.owner
									.isEnabled(nextTile)) {
									layer3
										.applyTile(layer3.cells[0]);
								} else {
									layer3
										.applyTile(layer3.cells[1]);
								}
							}
						}
					} else {
						// With no transition pending, the screen's own key result is applied first
						// and then the panel gets the key.
						layer.applyTile(layer.owner
							.handleKey(layer.currentTile,
								keyCode));
						if (layer.currentPanel != null) {
							int[] result = layer.currentPanel
								.update(keyCode);
							byte[] codes = layer.savedSelections;
							int tile = layer.currentTile;
							ListItem item = layer.currentPanel;
							Object unused = null;
							// The selection is saved every key so that it can be restored when the
							// tile is entered again.
							codes[tile] = (byte) item.selectedIndex;

							if (result != null) {
								// Result kind 1 names a tile directly. Kind 0 names a slot that is
								// looked up in the tile's stored pairs. Every matching pair is
								// applied, in order.
								if (result[0] == 1) {
									layer.applyTile(result[1]);
								} else if (result[0] == 0) {
									int found = 0;
									short[] pairs;
									if ((pairs = layer.slotPairs[layer.currentTile]) != null) {
										int p = 0;
										while (p < pairs.length) {
											short from = pairs[p++];

											short to = pairs[p++];
											if (from == result[1]) {
												layer.applyTile(to);
												found = 1;
											}
										}
									}

									// If no stored pair matched and Device.getKind reports 2 for
									// the target, -3 is applied.
									if (found == 0) {
										int target = result[1];
										TileLayer layer1 = layer;
										if (target != -1
											&& Device
												.getKind(target) == 2) {
											layer1.applyTile(-3);
										}
									}
								}
							}
						}
					}

					if (boardProgress != -1) {
						boardProgress = activeBoard
							.getProgress();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads a table of 11-byte records: type, a 4-byte id, a flag byte, a 4-byte image id and an
	 * extra byte. Each record is passed to Device.defineCommand. An image id of -1 gives a null
	 * image. A flag of 1 loads the image through ResourceReader, and any other flag uses Device.
	 * If reset calls this before loading finishes, step 4 later skips the read.
	 */
	private void loadImages() {
		if (tablesLoaded) {
			return;
		}

		byte[] data;
		int length = (data = Device
			.readBytes(0x260074)).length;

		int pos = 0;
		while (pos < length) {
			byte type = data[pos++];
			int id = TileLayer.readInt(data, pos);
			pos += 4;
			int fromResource = (data[pos++] == 1) ? 1 : 0;
			int imageId = TileLayer.readInt(data, pos);
			pos += 4;
			byte extra = data[pos++];
			Image image = null;
			if (imageId != -1) {
				if (fromResource != 0) {
					image = ResourceReader
						.loadImage(imageId);
				} else {
					image = Device.getImage(imageId);
				}
			}

			Device.defineCommand(type, id,
				image, extra);
		}

		tablesLoaded = true;
	}

	/**
	 * Draws one of four views: the loading bar from 0 to 50, the board progress from 50 upward,
	 * the transition progress, or the current screen with its panel.
	 */
	public final void render(Graphics graphics) {
		try {
			if (loading) {
				drawProgress(graphics, stepIndex * 50 / stepCount);
				return;
			}

			if (activeBoard != null) {
				if (boardProgress != -1) {
					// For example, a boardProgress of 60 draws at 80.
					drawProgress(graphics, 50 + (boardProgress / 2));
					return;
				}

				TileLayer board;
				if ((board = activeBoard).inTransition) {
					board.owner.paintProgress(
						graphics, board.getProgress());
					return;
				}

				board.owner.paint(
					board.currentTile, graphics);
				if (board.currentPanel != null) {
					board.owner.paintPanel(
						board.currentTile, graphics,
						board.currentPanel);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Pointer input is ignored during a transition. The panel handles it first, then the owner.
	 */
	public final void onInput(int x, int y) {
		if (loading) {
			return;
		}

		if (activeBoard != null) {
			TileLayer board = activeBoard;
			int pointX = x;
			TileLayer layer = board;
			if (!board.inTransition) {
				if (layer.currentPanel != null) {
					layer.currentPanel.handleInput(
						pointX, y);
				}

				if (layer.owner != null) {
					layer.owner.onKeyEvent(
						layer.currentTile, pointX, y);
				}
			}
		}
	}

	/**
	 * Only states 1 and 5 reach the owner, and only after loading has finished.
	 */
	public final void setState(int state) {
		if (loading) {
			return;
		}

		if (activeBoard != null) {
			if (state == 1) {
				activeBoard.owner.resetKeyState();
			} else if (state == 5) {
				activeBoard.owner.skipNextKey();
			}
		}
	}

	/**
	 * Releases every static panel. It also queues the current tile again as lastTile unless a
	 * transition is already pending, so the next update rebuilds that screen through the
	 * transition path. The table is always read again after the mode changes.
	 */
	public final void reset(int mode) {
		if (initialized2) {
			TileLayer main = mainBoard;
			Object unused = null;
			TileLayer layer = main;
			int count = main.staticCount;

			while (--count >= 0) {
				layer.releasePanel(count);
			}

			if (layer.pendingTile == -1) {
				layer.pendingTile = layer.currentTile;
			}

			layer.currentTile = -1;
			layer.currentPanel = null;
			layer.inTransition = false;
		}

		Device.setLanguage(mode);
		tablesLoaded = false;
		loadImages();
	}

	/**
	 * The bar is half the screen width and 8/208 of the screen height, at least 5 pixels, and
	 * centred. On a 176x208 screen it is 88x8 at (44,100), and progress 50 fills (88-4)*50/100 =
	 * 42 pixels inside a 2-pixel border.
	 */
	private static void drawProgress(Graphics graphics, int progress) {
		graphics.setColor(0xFFFFFF);
		graphics.fillRect(0, 0, Device.getWidth(),
			Device.getHeight());

		int barWidth = Device.getWidth() * 88 / 176;
		int barHeight;
		if ((barHeight = (Device.getHeight() << 3) / 208) < 5) {
			barHeight = 5;
		}

		int barX = Device.getWidth() - barWidth >> 1;
		int barY = Device.getHeight() - barHeight >> 1;
		int fill = (barWidth - 4) * progress / 100;
		graphics.setColor(0);
		graphics.drawRect(barX, barY, barWidth - 1,
			barHeight - 1);
		graphics.fillRect(barX + 2, barY + 2, fill, barHeight - 4);
	}
}
