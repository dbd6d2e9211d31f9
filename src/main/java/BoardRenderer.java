/*
 * Draws the game board and its overlays through static methods and static state, so one shared
 * layout and one set of animation counters serve the whole game. initLayout computes the board
 * rectangle from screen and sprite sizes, and every draw method places things relative to boardX
 * and boardY in cell-sized steps. Animations use timer/frame pairs: a timer loses 30 per call and,
 * once it reaches zero, the frame index advances through a GameAssets short table and wraps back
 * to 2. The effect methods clear an HG flag and run a callback when their table wraps.
 * drawRevealTiles, once resetReveal has primed it, uncovers hidden cells and signals HG after all
 * 48 are done.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class BoardRenderer {
    /**
     * Height of sprite 9, kept free above the board when it is centered vertically.
     */
    private static int headerHeight;
    public static int boardX;
    public static int boardY;
    public static int boardRight;
    public static int boardBottom;
    /**
     * Each timer drops by 30 per call of its method and is reset to its starting value at zero or
     * below, and the frame beside it indexes a GameAssets short table. Example: cursorTimer goes
     * 80, 50, 20, -10, so the cursor frame advances every third call.
     */
    private static int cursorTimer = 80;
    private static int cursorFrame = 0;
    private static int revealTimer = 130;
    private static int moveTimer = 75;
    private static int moveFrame = 0;
    /**
     * Public, and no method in this class decrements it; drawPieces only resets it to 150 once it
     * is at or below zero.
     */
    public static int selectTimer = 150;
    private static int selectFrame = 0;
    private static int markerTimer = 150;
    private static int markerFrame = 0;
    private static int pairTimer = 150;
    private static int pairFrame = 0;
    private static int burstTimer = 150;
    private static int burstFrame = 0;
    private static int targetTimer = 100;
    private static int targetFrame = 0;
    // Per board cell: sprite id and reveal frame (-1 while the cell is still hidden)
    private static int[][] revealState = new int[48][2];
    // Indices of the still hidden cells, stored as strings
    private static Vector hiddenTiles = new Vector(48);

    /**
     * Only runs initLayout; all layout state is static, so calling initLayout directly has the
     * same effect.
     */
    public BoardRenderer() {
        initLayout();
    }

    /**
     * Must run after GameAssets knows the screen and sprite sizes, and again if they change,
     * because every draw position derives from these values.
     */
    public static void initLayout() {
        headerHeight = GameAssets.getSpriteHeight(9);
        // Centers six cell rows plus the sprite 34 strip and the header. Example: screen height
        // 320, cell height 30, strip 40 and header 20 give (320-180-40-20)/2 = 40.
        int top = (GameAssets.screenHeight - 6 * GameAssets.getSpriteHeight(26) - GameAssets.getSpriteHeight(34) - headerHeight) / 2;
        // Centers eight cells horizontally. Example: a 240-pixel screen and 24-pixel cells give
        // (240-192)/2 = 24.
        boardX = (GameAssets.screenWidth - 8 * GameAssets.getSpriteWidth(26)) / 2;
        boardY = top;
        // Right and bottom edges of the 8 by 6 cell area; drawStatusBar places its strip below
        // boardBottom.
        boardRight = boardX + 8 * GameAssets.getSpriteWidth(26);
        boardBottom = boardY + 6 * GameAssets.getSpriteHeight(26);
    }

    /**
     * Covers the whole screen with sprite 31 from the top-left corner, so the last column and row
     * may run past the edge; nothing is drawn when enabled is false.
     */
    public static void drawTiles(Graphics g, boolean enabled) {
        if (enabled) {
            for(int x = 0; x < GameAssets.screenWidth; x += GameAssets.getSpriteWidth(31)) {
                for(int y = 0; y < GameAssets.screenHeight; y += GameAssets.getSpriteHeight(31)) {
                    GameAssets.drawImageAt(g, x, y, 31);
                }
            }
        }
    }

    public static void drawBoard(Graphics gfx) {
        gfx.setColor(GameAssets.getPaletteColor(24));
        // Fills the inner six by four cells, one cell in from each side, with palette color 24
        // before the cells are drawn over it.
        gfx.fillRect(boardX + GameAssets.getSpriteWidth(26), boardY + GameAssets.getSpriteHeight(26), 6 * GameAssets.getSpriteWidth(26), 4 * GameAssets.getSpriteHeight(26));
        // Cycles 0, 1, 2 over all cells in loop order and is not reset per column; it is
        // incremented before use, so the first cell gets phase 1.
        int phase = 0;

        // The loops run column-major over the level size, while the edge tests below take 7 as the
        // last column and 5 as the last row.
        for(int col = 0; col < HG.board.level.size.dx; ++col) {
            for(int row = 0; row < HG.board.level.size.dy; ++row) {
                int edgeRow = row;
                int edgeCol = col;
                Graphics edgeGfx = gfx;
                int cellWidth = GameAssets.getSpriteWidth(26);
                int cellHeight = GameAssets.getSpriteHeight(26);
                int edgeX = boardX + edgeCol * cellWidth;
                int edgeY = boardY + edgeRow * cellHeight;
                boolean onEdge = false;
                // Top and bottom rows get a frame piece on column 0 and on each odd column, so
                // pieces fall on every other cell; left and right columns follow the same rule by
                // row.
                if ((edgeCol % 2 == 1 || edgeCol == 0) && (edgeRow == 0 || edgeRow == 5)) {
                    onEdge = true;
                }

                if ((edgeRow % 2 == 1 || edgeRow == 0) && (edgeCol == 0 || edgeCol == 7)) {
                    onEdge = true;
                }

                if (onEdge) {
                    // Pieces on column 0 or row 0 move one cell outward so the frame sits outside
                    // the playing cells.
                    if (edgeCol == 0) {
                        edgeX -= cellWidth;
                    }

                    if (edgeRow == 0) {
                        edgeY -= cellHeight;
                    }

                    byte frame;
                    // Corners use frames 0, 2, 5 and 7, the left and right sides 3 and 4, the top
                    // and bottom 1 and 6. Example: column 7, row 5 gives 7.
                    if (edgeCol == 0) {
                        if (edgeRow == 0) {
                            frame = 0;
                        } else if (edgeRow == 5) {
                            frame = 5;
                        } else {
                            frame = 3;
                        }
                    } else if (edgeCol == 7) {
                        if (edgeRow == 0) {
                            frame = 2;
                        } else if (edgeRow == 5) {
                            frame = 7;
                        } else {
                            frame = 4;
                        }
                    } else if (edgeRow == 0) {
                        frame = 1;
                    } else {
                        frame = 6;
                    }

                    GameAssets.drawSprite(edgeGfx, edgeX, edgeY, 30, frame);
                }

                if (++phase > 2) {
                    phase = 0;
                }

                // Only type 0 tiles get a base sprite here, and only while HG.busy is false;
                // during the reveal drawRevealTiles draws them.
                switch(HG.board.level.getTile(col, row).type) {
                    case 0:
                        if (!HG.busy) {
                            int tileIdx = tileIndex(phase, col, row);
                            GameAssets.drawSprite(gfx, boardX + col * GameAssets.getSpriteWidth(26), boardY + row * GameAssets.getSpriteHeight(26), 27, tileIdx);
                        }
                        break;
                    default:
                        break;
                }

                // The overlay image 26 is skipped only while busy and before the reveal has set
                // moveRequested, when drawRevealTiles draws it.
                if (!HG.busy || HG.moveRequested) {
                    GameAssets.drawImageAt(gfx, boardX + col * GameAssets.getSpriteWidth(26), boardY + row * GameAssets.getSpriteHeight(26), 26);
                }
            }
        }

    }

    /**
     * Chooses a frame of sprite 27 from cell parity and phase: cells where column plus row is odd
     * use 0, 2 or 4, the others 1, 3 or 5. Example: column 1, row 1, phase 2 gives 5; column 0,
     * row 1, phase 1 gives 2.
     */
    private static int tileIndex(int phase, int col, int row) {
        int tileIdx = 0;
        if (col % 2 == 0 && row % 2 != 0 || col % 2 != 0 && row % 2 == 0) {
            switch(phase) {
                case 0:
                    tileIdx = 0;
                    break;
                case 1:
                    tileIdx = 2;
                    break;
                case 2:
                    tileIdx = 4;
            }
        } else {
            switch(phase) {
                case 0:
                    tileIdx = 1;
                    break;
                case 1:
                    tileIdx = 3;
                    break;
                case 2:
                    tileIdx = 5;
            }
        }

        return tileIdx;
    }

    /**
     * For each non-null piece draws backing image 39, then its sprite, then the animated selection
     * sprite 21 when it is selected and not frozen and neither busy nor menuOpen is set. Pieces
     * sit on a grid of sprite 40 size plus 2 pixels, offset by 1, with position.row giving x and
     * position.col giving y.
     */
    public static void drawPieces(Graphics gfx, Vector pieces, int spriteId) {
        // The frame advances on every call until it reaches 2, after that only when selectTimer is
        // at zero or below, and wraps from the end of short table 0 back to 2.
        if (0 >= selectTimer || 2 > selectFrame) {
            selectTimer = 150;
            ++selectFrame;
            if (selectFrame >= GameAssets.getShortTable(0).length) {
                selectFrame = 2;
            }
        }

        for(int i = 0; i < pieces.size(); ++i) {
            if (pieces.elementAt(i) != null) {
                Piece piece = (Piece)pieces.elementAt(i);
                byte frame = 0;
                if (!HG.menuOpen || piece != HG.board.selected) {
                    // Panel levels 1, 2 and 5 have a second frame used when the panel is muted;
                    // levels 0, 3 and 4 have one frame each, and any other level keeps frame 0.
                    switch(piece.layout.panel.level) {
                        case 0:
                            frame = 0;
                            break;
                        case 1:
                            if (piece.layout.panel.muted) {
                                frame = 2;
                            } else {
                                frame = 1;
                            }
                            break;
                        case 2:
                            if (piece.layout.panel.muted) {
                                frame = 4;
                            } else {
                                frame = 3;
                            }
                            break;
                        case 3:
                            frame = 5;
                            break;
                        case 4:
                            frame = 6;
                            break;
                        case 5:
                            if (piece.layout.panel.muted) {
                                frame = 8;
                            } else {
                                frame = 7;
                            }
                    }

                    GameAssets.drawImageAt(gfx, boardX + (piece.position.row * (GameAssets.getSpriteWidth(40) + 2)) + 1, boardY + piece.position.col * (GameAssets.getSpriteHeight(40) + 2) + 1, 39);
                    // Frozen pieces use sprite 41 in place of the caller's sprite id, with the
                    // same frame.
                    GameAssets.drawSprite(gfx, boardX + (piece.position.row * (GameAssets.getSpriteWidth(40) + 2)) + 1, boardY + piece.position.col * (GameAssets.getSpriteHeight(40) + 2) + 1, piece.frozen ? 41 : spriteId, frame);
                    if (piece.selected && !piece.frozen && !HG.busy && !HG.menuOpen) {
                        GameAssets.drawSprite(gfx, boardX + (piece.position.row * (GameAssets.getSpriteWidth(40) + 2)) + 1, boardY + piece.position.col * (GameAssets.getSpriteHeight(40) + 2) + 1, 21, GameAssets.getShortTable(0)[selectFrame]);
                    }
                }
            }
        }

    }

    /**
     * Animates one step of a moving piece. The sprite id comes from direction and kind: kinds 1, 2
     * and 3 use ids from 42 to 45, 46 to 49 and 50 to 53, and any other kind keeps 42.
     */
    public static void drawPieceFrame(Graphics gfx, int direction, Piece piece) {
        byte spriteId = 42;
        byte dx = 0;
        byte dy = 0;
        // From a reset at 75 the timer reads 45, 15, -15, so the frame advances every third call.
        moveTimer -= 30;
        if (0 >= moveTimer) {
            ++moveFrame;
            moveTimer = 75;
        }

        // Directions 0 and 2 draw one cell back in x or in y. Example: a kind 2 piece at row 3
        // moving in direction 0 draws sprite 46 two cells right of boardX.
        switch(direction) {
            case 0:
                switch(piece.kind) {
                    case 1:
                        spriteId = 42;
                        break;
                    case 2:
                        spriteId = 46;
                        break;
                    case 3:
                        spriteId = 50;
                }

                dx = 1;
                break;
            case 1:
                switch(piece.kind) {
                    case 1:
                        spriteId = 45;
                        break;
                    case 2:
                        spriteId = 49;
                        break;
                    case 3:
                        spriteId = 53;
                }

                dx = 0;
                break;
            case 2:
                switch(piece.kind) {
                    case 1:
                        spriteId = 44;
                        break;
                    case 2:
                        spriteId = 48;
                        break;
                    case 3:
                        spriteId = 52;
                }

                dy = 1;
                break;
            case 3:
                switch(piece.kind) {
                    case 1:
                        spriteId = 43;
                        break;
                    case 2:
                        spriteId = 47;
                        break;
                    case 3:
                        spriteId = 51;
                }

                dy = 0;
        }

        // When moveFrame reaches getTileSize the step is over: menuOpen is cleared,
        // piece.view.advance gets the direction, frame and timer restart, and nothing is drawn on
        // that call. Example: with a tile size of 4, frames 0 to 3 show over eleven calls and the
        // twelfth call moves on.
        if (moveFrame >= GameAssets.getTileSize()) {
            HG.menuOpen = false;
            piece.view.advance(direction);
            moveFrame = 0;
            moveTimer = 75;
        } else {
            if (piece != null) {
                GameAssets.drawSprite(gfx, boardX + (piece.position.row - dx) * GameAssets.getSpriteWidth(26), boardY + (piece.position.col - dy) * GameAssets.getSpriteWidth(26), spriteId, moveFrame);
            }

        }
    }

    /**
     * Marks each reachable offset of the selected piece with frame 0 of sprite 29; here off.column
     * gives x and off.row gives y.
     */
    public static void drawHighlights(Graphics gfx) {
        if (HG.board.selected != null) {
            Piece pc = HG.board.selected;
            if (pc.reachable != null) {
                for(int i = 0; i < pc.reachable.size(); ++i) {
                    Offset off = (Offset)pc.reachable.elementAt(i);
                    GameAssets.drawSprite(gfx, boardX + off.column * GameAssets.getSpriteWidth(26), boardY + off.row * GameAssets.getSpriteHeight(26), 29, 0);
                }
            }
        }

    }

    public static void drawTargets(Graphics gfx) {
        if (HG.board.selected != null) {
            Piece pc = HG.board.selected;
            if (pc.routes != null) {
                // Each route is a Vector of Offset steps; null or empty routes are skipped.
                for(int i = 0; i < pc.routes.size(); ++i) {
                    Vector pathSteps = (Vector)pc.routes.elementAt(i);
                    if (pathSteps != null && pathSteps.size() > 0) {
                        Offset off = (Offset)pathSteps.lastElement();
                        // A marker is drawn only when the last cell of a path is beside a sink or on a
                        // source.
                        if (HG.board.isAdjacentToEnd(off.toCell())) {
                            GameAssets.drawImageAt(gfx, boardX + off.column * GameAssets.getSpriteWidth(26), boardY + off.row * GameAssets.getSpriteHeight(26), 33);
                        }
                    }
                }
            }
        }

    }

    /**
     * Draws the selected piece's trail points with sprite 29, using each point's value as the
     * frame.
     */
    public static void drawItems(Graphics gfx) {
        if (HG.board.selected != null) {
            Piece pc = HG.board.selected;
            if (pc.trail != null) {
                for(int i = 0; i < pc.trail.size(); ++i) {
                    GridPoint point = (GridPoint)pc.trail.elementAt(i);
                    GameAssets.drawSprite(gfx, boardX + point.x * GameAssets.getSpriteWidth(26), boardY + point.y * GameAssets.getSpriteHeight(26), 29, point.value);
                }
            }
        }

    }

    /**
     * Draws every target with image 25 and overlays reached ones with sprite 59 animated from
     * short table 8. The timer drops once per call, outside the loop, and all reached targets
     * share one frame counter, so past the first two frames one target's reset keeps the others
     * from advancing it again in the same call.
     */
    public static void drawSprites(Graphics gfx) {
        targetTimer -= 30;

        for(int i = 0; i < HG.board.level.targetCount; ++i) {
            Target tgt = HG.board.level.targets[i];
            Cell tgtCell = tgt.position;
            GameAssets.drawImageAt(gfx, boardX + tgtCell.row * GameAssets.getSpriteWidth(26), boardY + tgtCell.col * GameAssets.getSpriteHeight(26), 25);
            if (tgt.reached) {
                if (0 >= targetTimer || 2 > targetFrame) {
                    targetTimer = 100;
                    ++targetFrame;
                    if (targetFrame >= GameAssets.getShortTable(8).length) {
                        targetFrame = 2;
                    }
                }

                GameAssets.drawSprite(gfx, boardX + tgtCell.row * GameAssets.getSpriteWidth(26), boardY + tgtCell.col * GameAssets.getSpriteHeight(26), 59, GameAssets.getShortTable(8)[targetFrame]);
            }
        }

    }

    public static void drawBlocks(Graphics gfx) {
        // Draws frame 0 of sprite 28 at the start cell of each of the first tripleCount markers.
        for(int i = 0; i < HG.board.level.tripleCount; ++i) {
            // Assumes segments holds at least tripleCount elements.
            Cell marker = ((Marker)HG.board.segments.elementAt(i)).start;
            GameAssets.drawSprite(gfx, boardX + marker.row * GameAssets.getSpriteWidth(26), boardY + marker.col * GameAssets.getSpriteHeight(26), 28, 0);
        }

    }

    /**
     * Animates the selection cursor with sprite 32 and short table 4 at the selection position,
     * row giving x and col giving y.
     */
    public static void drawPlayer(Graphics gfx) {
        cursorTimer -= 30;
        if (0 >= cursorTimer || 2 > cursorFrame) {
            cursorTimer = 80;
            ++cursorFrame;
            if (cursorFrame >= GameAssets.getShortTable(4).length) {
                cursorFrame = 2;
            }
        }

        GameAssets.drawSprite(gfx, boardX + GameAssets.getSpriteWidth(26) * HG.board.selection.position.row, boardY + GameAssets.getSpriteWidth(26) * HG.board.selection.position.col, 32, GameAssets.getShortTable(4)[cursorFrame]);
    }

    /**
     * Draws sprite 22 between two pieces while HG.popupShown is set; when short table 1 runs out,
     * popupShown is cleared, onDone runs once and the frame restarts at 2 for the next use.
     */
    public static void drawPairEffect(Graphics gfx, Piece first, Piece second, Action onDone) {
        pairTimer -= 30;
        int sumX = first.position.row + second.position.row;
        int sumY = first.position.col + second.position.col;
        if (0 >= pairTimer || 2 > pairFrame) {
            pairTimer = 150;
            ++pairFrame;
            if (pairFrame >= GameAssets.getShortTable(1).length) {
                pairFrame = 2;
                HG.popupShown = false;
                onDone.run();
            }
        }

        if (HG.popupShown) {
            // Midpoint of the two cells plus half of sprite 40. Example: rows 2 and 4 with
            // 30-pixel cells and a 28-pixel sprite give (180+28)/2 = 104 pixels right of boardX.
            GameAssets.drawSprite(gfx, boardX + (GameAssets.getSpriteWidth(26) * sumX + GameAssets.getSpriteWidth(40)) / 2, boardY + (GameAssets.getSpriteHeight(26) * sumY + GameAssets.getSpriteHeight(40)) / 2, 22, GameAssets.getShortTable(1)[pairFrame]);
        }
    }

    /**
     * Plays sprite 58, 57 or 56 for kinds 1 to 3 (0 otherwise) over short table 6 while
     * HG.infoShown is set, then clears infoShown and runs onDone. It advances the same markerTimer
     * and markerFrame as drawSideEffect.
     */
    public static void drawMarkerEffect(Graphics gfx, Piece piece, Action onDone) {
        markerTimer -= 30;
        byte spriteId = 0;
        switch(piece.kind) {
            case 1:
                spriteId = 58;
                break;
            case 2:
                spriteId = 57;
                break;
            case 3:
                spriteId = 56;
        }

        if (0 >= markerTimer || 2 > markerFrame) {
            markerTimer = 150;
            ++markerFrame;
            if (markerFrame >= GameAssets.getShortTable(6).length) {
                markerFrame = 2;
                HG.infoShown = false;
                onDone.run();
            }
        }

        if (HG.infoShown) {
            GameAssets.drawSprite(gfx, boardX + GameAssets.getSpriteWidth(26) * piece.position.row + GameAssets.getSpriteWidth(40) / 2, boardY + GameAssets.getSpriteHeight(26) * piece.position.col + GameAssets.getSpriteHeight(40) / 2, spriteId, GameAssets.getShortTable(6)[markerFrame]);
        }
    }

    /**
     * Plays sprite 23 over short table 2 while HG.actionShown is set; at the end it clears
     * actionShown, sets confirmShown and plays entry 11, so drawTimedEffect, which draws under
     * confirmShown, follows on the same burst counters.
     */
    public static void drawBurstEffect(Graphics gfx, Piece piece) {
        burstTimer -= 30;
        if (0 >= burstTimer || 2 > burstFrame) {
            burstTimer = 150;
            ++burstFrame;
            if (burstFrame >= GameAssets.getShortTable(2).length) {
                burstFrame = 2;
                HG.actionShown = false;
                HG.confirmShown = true;
                GameAssets.playEntry(11);
            }
        }

        if (HG.actionShown) {
            GameAssets.drawSprite(gfx, boardX + GameAssets.getSpriteWidth(26) * piece.position.row + GameAssets.getSpriteWidth(40) / 2, boardY + GameAssets.getSpriteHeight(26) * piece.position.col + GameAssets.getSpriteHeight(40) / 2, 23, GameAssets.getShortTable(2)[burstFrame]);
        }
    }

    /**
     * piece.frozen is cleared on each frame advance, so the piece is unfrozen from the first one
     * on; at the end of short table 3 confirmShown is cleared and onDone runs.
     */
    public static void drawTimedEffect(Graphics gfx, Piece piece, Action onDone) {
        burstTimer -= 30;
        if (0 >= burstTimer || 2 > burstFrame) {
            burstTimer = 150;
            ++burstFrame;
            piece.frozen = false;
            if (burstFrame >= GameAssets.getShortTable(3).length) {
                burstFrame = 2;
                HG.confirmShown = false;
                onDone.run();
            }
        }

        if (HG.confirmShown) {
            GameAssets.drawSprite(gfx, boardX + GameAssets.getSpriteWidth(26) * piece.position.row + GameAssets.getSpriteWidth(40) / 2, boardY + GameAssets.getSpriteHeight(26) * piece.position.col + GameAssets.getSpriteHeight(40) / 2, 24, GameAssets.getShortTable(3)[burstFrame]);
        }
    }

    /**
     * Same as drawMarkerEffect, but over short table 7 and under HG.hintShown, sharing markerTimer
     * and markerFrame with it.
     */
    public static void drawSideEffect(Graphics gfx, Piece piece, Action onDone) {
        markerTimer -= 30;
        byte spriteId = 0;
        switch(piece.kind) {
            case 1:
                spriteId = 58;
                break;
            case 2:
                spriteId = 57;
                break;
            case 3:
                spriteId = 56;
        }

        if (0 >= markerTimer || 2 > markerFrame) {
            markerTimer = 150;
            ++markerFrame;
            if (markerFrame >= GameAssets.getShortTable(7).length) {
                markerFrame = 2;
                HG.hintShown = false;
                onDone.run();
            }
        }

        if (HG.hintShown) {
            GameAssets.drawSprite(gfx, boardX + GameAssets.getSpriteWidth(26) * piece.position.row + GameAssets.getSpriteHeight(40) / 2, boardY + GameAssets.getSpriteHeight(26) * piece.position.col + GameAssets.getSpriteWidth(40) / 2, spriteId, GameAssets.getShortTable(7)[markerFrame]);
        }
    }

    public static void drawStatusBar(Graphics gfx, int selection, int count, int total) {
        int centerX = 0;
        int rowY = 0;
        // Centers the strip in the space below the board less half a cell. Example: screen height
        // 320, boardBottom 260 and cell height 30 give 320 - (320-260-15)/2 = 298.
        rowY = GameAssets.screenHeight - (GameAssets.screenHeight - boardBottom - GameAssets.getSpriteHeight(26) / 2) / 2;
        centerX = GameAssets.screenWidth / 2;
        GameAssets.drawImageAt(gfx, centerX, rowY, 34);
        // Any selection of -1 or lower draws only the strip image.
        if (selection > -1) {
            GameAssets.drawSprite(gfx, centerX, rowY, 35, selection + 16384);
        }

        // The counters and side panels appear only while hints are enabled.
        if (!HG.hintsDisabled) {
            GameAssets.drawImageAt(gfx, 4, GameAssets.screenHeight, 4);
            rowY = GameAssets.screenHeight - GameAssets.getSpriteHeight(4) + 7;
            int offset = 0;
            // Shifts the count by half a digit width right for three or more digits and left for
            // one digit or fewer, so two-digit counts stay at 0. Example: sprite 36 width 10 gives
            // offset 4 for 150 and -4 for 7.
            if (count > 99) {
                offset = (GameAssets.getSpriteWidth(36) - 2) / 2;
            } else if (count <= 9) {
                offset = 0 - (GameAssets.getSpriteWidth(36) - 2) / 2;
            }

            GameAssets.drawNumber(gfx, offset + 4 + (GameAssets.getSpriteWidth(4) - GameAssets.getSpriteWidth(36) - 2) / 2, rowY, count, 24, 36, true);
            GameAssets.drawSpriteFrame(gfx, offset + 4 + GameAssets.getSpriteWidth(4) / 2, rowY, 36, 10, 17);
            // The total starts at the panel center and moves left only when the count was shifted
            // left.
            int numberX = 4 + GameAssets.getSpriteWidth(4) / 2;
            if (offset < 0) {
                numberX += offset;
            }

            GameAssets.drawNumber(gfx, numberX, rowY, total, 20, 36, true);
            // An extra frame of sprite 6 appears while the board history stack holds entries.
            if (HG.board.history.stack != null && HG.board.history.stack.size() > 0) {
                GameAssets.drawSpriteFrame(gfx, 4 + GameAssets.getSpriteWidth(4) / 2, GameAssets.screenHeight - 6, 6, 7, 33);
            }

            GameAssets.drawSpriteFrame(gfx, GameAssets.screenWidth - 4, GameAssets.screenHeight, 4, 0, 40);
            GameAssets.drawSpriteFrame(gfx, GameAssets.screenWidth - 4 - GameAssets.getSpriteWidth(4) / 2, GameAssets.screenHeight - GameAssets.getSpriteHeight(4) / 2, 6, 2, 3);
            GameAssets.drawImageAt(gfx, GameAssets.screenWidth - 4, GameAssets.screenHeight - GameAssets.getSpriteHeight(4) + 4, 3);
        }

    }

    /**
     * Runs the reveal one call at a time and always returns false. On each timer tick up to two
     * random hidden cells are started, and while HG.busy is set and no move has been requested,
     * started cells advance and all cells are drawn.
     */
    public static boolean drawRevealTiles(Graphics gfx) {
        revealTimer -= 30;
        // Ticks on every fifth call: 130, 100, 70, 40, 10, -20.
        if (0 >= revealTimer) {
            for(int pass = 0; pass < 2; ++pass) {
                if (hiddenTiles.size() > 0) {
                    int picked;
                    int removeAt = picked = GameAssets.randomInt(hiddenTiles.size());
                    // Indices are stored as strings and parsed back; removing the entry means a
                    // cell is picked at most once until resetReveal refills the list.
                    int cellIndex = Integer.parseInt((String)hiddenTiles.elementAt(picked));
                    hiddenTiles.removeElementAt(removeAt);
                    if (revealState[cellIndex][1] == -1) {
                        revealState[cellIndex][1] = 1;
                    }
                }
            }
        }

        int phase = 0;
        if (HG.busy && !HG.moveRequested) {
            // Counts column-major, matching the index order of resetReveal when the level is 8 by
            // 6.
            int cell = 0;
            int revealed = 0;

            for(int col = 0; col < HG.board.level.size.dx; ++col) {
                for(int row = 0; row < HG.board.level.size.dy; ++row) {
                    // Frames move only on a tick and are clamped at the table length, which marks
                    // a cell finished. A cell picked on this tick goes from 1 to 2 in the same
                    // call and shows its first reveal frame at once.
                    if (0 >= revealTimer && revealState[cell][1] != -1) {
                        revealState[cell][1]++;
                        if (revealState[cell][1] >= GameAssets.getShortTable(5).length) {
                            revealState[cell][1] = GameAssets.getShortTable(5).length;
                        }
                    }

                    if (++phase > 2) {
                        phase = 0;
                    }

                    switch(HG.board.level.getTile(col, row).type) {
                        case 0:
                            // Below frame 2 the normal tile still shows, within the table the
                            // parity sprite set by resetReveal, and a finished cell gets no base
                            // sprite.
                            if (revealState[cell][1] < 2) {
                                int tileIdx = tileIndex(phase, col, row);
                                GameAssets.drawSprite(gfx, boardX + col * GameAssets.getSpriteWidth(26), boardY + row * GameAssets.getSpriteHeight(26), 27, tileIdx);
                            } else if (revealState[cell][1] < GameAssets.getShortTable(5).length) {
                                GameAssets.drawSprite(gfx, boardX + col * GameAssets.getSpriteWidth(26), boardY + row * GameAssets.getSpriteHeight(26), revealState[cell][0], GameAssets.getShortTable(5)[revealState[cell][1]]);
                            }
                        // Case 0 has no break and falls through, so every cell of any type gets
                        // the overlay, is counted when finished and moves the cell index on.
                        default:
                            GameAssets.drawImageAt(gfx, boardX + col * GameAssets.getSpriteWidth(26), boardY + row * GameAssets.getSpriteHeight(26), 26);
                            if (revealState[cell][1] >= GameAssets.getShortTable(5).length) {
                                ++revealed;
                            }

                            // Fires once, on the last cell, when all 48 cells are done.
                            if (revealed >= revealState.length) {
                                // With moveRequested set, later calls skip this block and
                                // drawBoard draws the overlay again.
                                HG.moveRequested = true;
                                HG.handleCommand(15, HG.currentLevel);
                            }

                            ++cell;
                    }
                }
            }
        }

        // The reset comes after both the picking and the frame step so both see the same tick;
        // resetting earlier would stop frames from advancing.
        if (0 >= revealTimer) {
            revealTimer = 130;
        }

        return false;
    }

    /**
     * Primes the reveal over a fixed 8 by 6 grid in column-major order: each cell gets sprite 37
     * or 38 by the same parity as tileIndex, type 0 cells are queued as hidden at -1, and the rest
     * start at 1 so they finish without being picked.
     */
    public static void resetReveal() {
        // Clearing moveRequested lets drawRevealTiles run its busy block again.
        HG.moveRequested = false;
        int index = 0;
        hiddenTiles.removeAllElements();

        for(int col = 0; col < 8; ++col) {
            for(int row = 0; row < 6; ++row) {
                byte spriteId;
                if (col % 2 == 0 && row % 2 != 0 || col % 2 != 0 && row % 2 == 0) {
                    spriteId = 37;
                } else {
                    spriteId = 38;
                }

                revealState[index][0] = spriteId;
                if (HG.board.level.getTile(col, row).type == 0) {
                    hiddenTiles.addElement(index + "");
                    revealState[index][1] = -1;
                } else {
                    revealState[index][1] = 1;
                }

                ++index;
            }
        }

    }
}
