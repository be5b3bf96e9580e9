/*
 * Validates and applies chess moves on a shared Position and keeps enough history to undo them.
 * moveTo with coordinates checks the piece's movement rules, tries castling for kings, plays the
 * move, and then rejects it if the mover's own king is left attacked; it returns a Move record or
 * null. The wMove and bMove fields feed en passant detection, and lastMove allows one level of
 * undo through moveBack(). The premove checks are looser than the move checks: only pieces of the
 * mover's own colour block a path.
 */
package ru.valsatro.achess.board;

public final class RuleInspector {

	/**
	 * All board reads and writes go through this one Position; setPosition must be called before
	 * any move method.
	 */
	public Position position = null;
	/**
	 * Last move by white (colour 0) and by black; the pawn checks read the opponent's entry to
	 * detect a double step that allows en passant.
	 */
	protected Move wMove = null;
	protected Move bMove = null;
	/**
	 * Single undo slot: moveBack() consumes it and clears it, so only one move can be taken back.
	 */
	protected Move lastMove = null;
	/**
	 * Column of a pawn to remove by en passant, or -1 for none; enpY is only meaningful while enpX
	 * is 0 or more.
	 */
	private int enpX = -1;
	private int enpY;

	public void setPosition( Position position ) {
		// The first call adopts the given object, and later calls copy into it, so outside holders
		// of the field keep the same instance. Either way the move history and en passant state
		// are cleared.
		if( this.position == null )
			this.position = position;
		else
			this.position.set( position );
		wMove = null;
		bMove = null;
		lastMove = null;
		enpX = -1;
	}

	/**
	 * Coordinates are column x and row y, 0..7; white starts on rows 0 and 1 and its pawns move
	 * toward higher y.
	 */
	public Move moveTo( int x0, int y0, int x1, int y1 ) {
		if( x0 < 0 || x0 > 7 || y0 < 0 || y0 > 7 || x1 < 0
				|| x1 > 7 || y1 < 0 || y1 > 7 )
			return null;
		final Cell cell0 = position.cells[ x0 ][ y0 ];
		final int type = cell0.piece;
		if( type == 127 ) return null;
		final int color = cell0.getColor();
		final int bpos = color ^ 1;
		final Cell cell1 = position.cells[ x1 ][ y1 ];
		final int removed = cell1.piece;
		// Moving onto a piece of one's own colour is rejected before any rule check.
		if( removed != 127 && color == cell1.color )
			return null;
		// A king move is tried as castling first; if castling does not apply, it falls through to
		// the ordinary one-square king rule.
		if( type == 0 ) {
			final Move move = castling( x0, y0, x1, y1 );
			if( move != null ) {
				move.check = isChecked( bpos );
				if( color == 0 ) wMove = move;
				else bMove = move;
				lastMove = move;
				return move;
			}
		}
		// Reset here so a value left over from an earlier call cannot reach position.move; only
		// the pawn checks set it again.
		enpX = -1;
		if( !checkMove( type, x0, y0, x1, y1 ) ) return null;
		// Saved before the trial move so the rejection branch below can restore the Position state
		// after undoing the pieces.
		position.saveState();
		position.move( x0, y0, x1, y1, enpX, enpY );
		// A move that leaves the mover's own king attacked is illegal: pieces are put back, state
		// is restored, and null is returned.
		if( isChecked( color ) ) {
			moveBack( x0, y0, x1, y1, color, removed, enpX, enpY );
			position.restoreState();
			return null;
		}
		final Move move = new Move();
		move.check = isChecked( bpos );
		move.color = (byte) color;
		move.before = move.after = (byte) type;
		move.x0 = x0;
		move.y0 = y0;
		move.x1 = x1;
		move.y1 = y1;
		if( removed != 127 ) {
			move.removed = (byte) removed;
			move.rx = x1;
			move.ry = y1;
		}
		else if( enpX >= 0 ) {
			move.removed = 5;
			move.rx = enpX;
			move.ry = enpY;
		}
		if( color == 0 ) wMove = move;
		else bMove = move;
		lastMove = move;
		return move;
	}

	// piece codes: 0 king, 1 queen, 2 rook, 3 bishop, 4 knight, 5 pawn, 127 empty
	protected boolean checkMove( int type, int x0, int y0, int x1, int y1 ) {
		if( x0 == x1 && y0 == y1 ) return false;
		// Cleared so that only a pawn en passant match in this call leaves a value in enpX.
		enpX = -1;
		switch( type ) {
		case 2:
			return checkRookMove( x0, y0, x1, y1 );
		case 4:
			return checkKnightMove( x0, y0, x1, y1 );
		case 3:
			return checkBishopMove( x0, y0, x1, y1 );
		case 1:
			return checkQueenMove( x0, y0, x1, y1 );
		case 0:
			return checkKingMove( x0, y0, x1, y1 );
		case 5:
			if( position.cells[ x0 ][ y0 ].getColor() == 0 )
				return checkWhitePawnMove( x0, y0, x1, y1 );
			return checkBlackPawnMove( x0, y0, x1, y1 );
		}
		return false;
	}

	/**
	 * Unlike checkMove, this never sets enpX. Pawn diagonals are accepted whatever the target
	 * holds, and a queen premove is accepted if either the bishop or the rook path accepts it.
	 */
	protected boolean checkPremove( int type, int x0, int y0, int x1, int y1 ) {
		if( x0 == x1 && y0 == y1 ) return false;
		switch( type ) {
		case 2:
			return checkRookPremove( x0, y0, x1, y1 );
		case 4:
			return checkKnightMove( x0, y0, x1, y1 );
		case 3:
			return checkBishopPremove( x0, y0, x1, y1 );
		case 1:
			return checkBishopPremove( x0, y0, x1, y1 )
					|| checkRookPremove( x0, y0, x1, y1 );
		case 0:
			return checkKingMove( x0, y0, x1, y1 );
		case 5:
			if( position.cells[ x0 ][ y0 ].getColor() == 0 )
				return checkWhitePawnPremove( x0, y0, x1, y1 );
			return checkBlackPawnPremove( x0, y0, x1, y1 );
		}
		return false;
	}

	/**
	 * Accepts any square within one step in both axes. Zero displacement is excluded by the
	 * callers, and castling is handled elsewhere.
	 */
	private boolean checkKingMove( int x, int y, int x1, int y1 ) {
		if( x1 > x + 1 ) return false;
		if( x1 < x - 1 ) return false;
		if( y1 > y + 1 ) return false;
		return y1 >= y - 1;
	}

	private boolean checkRookMove( int x, int y, int x1, int y1 ) {
		if( x == x1 ) return !isVerticalBusy( x, y, y1 );
		if( y == y1 ) return !isHorizontalBusy( y, x, x1 );
		return false;
	}

	/**
	 * Walks from the source toward the target one square at a time. A piece of the mover's colour
	 * before the target blocks the move; opponent pieces do not, and the target square itself is
	 * never tested here.
	 */
	private boolean checkRookPremove( int x, int y, int x1, int y1 ) {
		final Cell[][] c = position.cells;
		final int color = c[ x ][ y ].color;
		if( x == x1 ) {
			int i;
			if( y1 > y ) {
				i = 1;
			}
			else {
				i = -1;
			}
			do {
				y += i;
				final Cell cell = c[ x ][ y ];
				final int type = cell.piece;
				if( type != 127
						&& cell.color == color && y != y1 )
					return false;
			} while( y != y1 );
			return true;
		}
		if( y == y1 ) {
			int i;
			if( x1 > x ) {
				i = 1;
			}
			else {
				i = -1;
			}
			do {
				x += i;
				final Cell cell = c[ x ][ y ];
				final int type = cell.piece;
				if( type != 127
						&& cell.color == color && x != x1 )
					return false;
			} while( x != x1 );
			return true;
		}
		return false;
	}

	/**
	 * Swaps the ends so the loop runs upward and tests only the squares strictly between them,
	 * never the endpoints.
	 */
	private boolean isVerticalBusy( int x, int y, int y1 ) {
		if( y >= y1 ) {
			final int t = y1;
			y1 = y;
			y = t;
		}
		final Cell[][] c = position.cells;
		for( int i = y + 1; i < y1; i++ )
			if( c[ x ][ i ].piece != 127 ) return true;
		return false;
	}

	private boolean isHorizontalBusy( int y, int x, int x1 ) {
		if( x >= x1 ) {
			final int t = x1;
			x1 = x;
			x = t;
		}
		final Cell[][] c = position.cells;
		for( int i = x + 1; i < x1; i++ )
			if( c[ i ][ y ].piece != 127 ) return true;
		return false;
	}

	private boolean checkBishopMove( int x, int y, int x1, int y1 ) {
		if( Math.abs( x - x1 ) != Math.abs( y - y1 ) ) return false;
		return !isDiagonalBusy( x, y, x1, y1 );
	}

	/**
	 * z is the number of diagonal steps. At step i == z (the target) nothing blocks; before that,
	 * only a piece of the mover's colour returns false.
	 */
	private boolean checkBishopPremove( int x, int y, int x1, int y1 ) {
		final int z = Math.abs( x1 - x );
		if( z != Math.abs( y - y1 ) ) return false;
		int dx = 1;
		if( x >= x1 ) dx = -1;
		int dy = 1;
		if( y >= y1 ) dy = -1;
		final Cell[][] c = position.cells;
		final int color = c[ x ][ y ].getColor();
		for( int i = 1; i <= z; i++ ) {
			x += dx;
			y += dy;
			final Cell cell = c[ x ][ y ];
			final int piece = cell.piece;
			if( piece == 127 || cell.color != color
					|| i >= z ) continue;
			return false;
		}
		return true;
	}

	/**
	 * The caller guarantees equal x and y distances, so a counts the steps and the loop tests the
	 * a-1 squares strictly between the endpoints.
	 */
	private boolean isDiagonalBusy( int x, int y, int x1, int y1 ) {
		int dx = 1;
		if( x >= x1 ) dx = -1;
		int dy = 1;
		if( y >= y1 ) dy = -1;
		final int a = Math.abs( x1 - x );
		final Cell[][] c = position.cells;
		for( int i = 1; i < a; i++ ) {
			x += dx;
			y += dy;
			if( c[ x ][ y ].piece != 127 ) return true;
		}
		return false;
	}

	private boolean checkQueenMove( int x, int y, int x1, int y1 ) {
		return checkRookMove( x, y, x1, y1 ) || checkBishopMove( x, y, x1, y1 );
	}

	private boolean checkKnightMove( int x, int y, int x1, int y1 ) {
		// A distance sum of 3 with both axes changed leaves only the (1,2) and (2,1) shapes; (3,0)
		// and (0,3) are excluded by the second test.
		if( Math.abs( x - x1 ) + Math.abs( y - y1 ) != 3 ) return false;
		return x != x1 && y != y1;
	}

	private boolean checkWhitePawnMove( int x, int y, int x1, int y1 ) {
		final Cell[][] c = position.cells;
		if( x == x1 ) {
			if( c[ x1 ][ y1 ].piece != 127 ) return false;
			if( y1 == y + 1 ) return true;
			// A double step is allowed only from row 1, and only with both the passed square (row
			// 2) and the target empty.
			if( y1 == y + 2 ) {
				if( y != 1 ) return false;
				if( c[ x1 ][ 2 ].piece == 127 ) return true;
			}
			return false;
		}
		// A diagonal step onto any piece is a capture. The same-colour case was already rejected
		// by moveTo.
		if( y1 == y + 1 && Math.abs( x1 - x ) == 1 ) {
			if( c[ x1 ][ y1 ].piece != 127 ) return true;
			if( bMove == null ) return false;
			if( bMove.before != 5 )
				return false;
			if( bMove.x0 != x1 || bMove.x1 != x1 )
				return false;
			// En passant for white needs the target on row 5 and black's last move to be a pawn
			// double step from row 6 to row 4 on the target column.
			if( y1 != 5 || bMove.y0 != 6 || bMove.y1 != 4 )
				return false;
			enpX = bMove.x1;
			enpY = bMove.y1;
			return true;
		}
		return false;
	}

	private boolean checkBlackPawnMove( int x, int y, int x1, int y1 ) {
		final Cell[][] c = position.cells;
		if( x == x1 ) {
			if( c[ x1 ][ y1 ].piece != 127 ) return false;
			if( y1 == y - 1 ) return true;
			if( y1 == y - 2 ) {
				if( y != 6 ) return false;
				if( c[ x1 ][ 5 ].piece == 127 ) return true;
			}
			return false;
		}
		if( y1 == y - 1 && Math.abs( x1 - x ) == 1 ) {
			if( c[ x1 ][ y1 ].piece != 127 ) return true;
			if( wMove == null )
				return false;
			if( wMove.before != 5 )
				return false;
			if( wMove.x0 != x1 || wMove.x1 != x1 )
				return false;
			// This mirrors the white rule: the target is on row 2 and white's last pawn move went
			// from row 1 to row 3 on the same column.
			if( y1 != 2 || wMove.y0 != 1 || wMove.y1 != 3 )
				return false;
			enpX = wMove.x1;
			enpY = wMove.y1;
			return true;
		}
		return false;
	}

	private boolean checkWhitePawnPremove( int x, int y, int x1, int y1 ) {
		if( x == x1 ) {
			if( position.cells[ x ][ y ].getColor() == position.cells[ x1 ]
					[ y1 ].getColor() ) return false;
			if( y1 == y + 1 ) return true;
			return y1 == y + 2 && y == 1;
		}
		return y1 == y + 1 && Math.abs( x1 - x ) == 1;
	}

	private boolean checkBlackPawnPremove( int x, int y, int x1, int y1 ) {
		if( x == x1 ) {
			if( position.cells[ x ][ y ].getColor() == position.cells[ x1 ]
					[ y1 ].getColor() )
				return false;
			if( y1 == y - 1 ) return true;
			return y1 == y - 2 && y == 6;
		}
		return y1 == y - 1 && Math.abs( x1 - x ) == 1;
	}

	/**
	 * Replays a recorded move without rule checks, updating the history fields just as the
	 * validating moveTo does.
	 */
	public boolean moveTo( Move move ) {
		if( move.color == 0 ) wMove = move;
		else bMove = move;
		lastMove = move;
		// bit 8 marks castling, bit 0x10 the kingside variant
		if( ( move.before & 8 ) != 0 )
			return position.castling( move.color, ( move.before
					& 0x10 ) != 0 );
		int rx, ry;
		boolean rm = true;
		// When nothing is recorded as removed, or the capture is on the destination, no separate
		// square is passed. removed is refilled from the board so the record matches what was
		// actually taken.
		if( move.removed == 127
				|| move.x1 == move.rx && move.y1 == move.ry ) {
			rm = false;
			move.removed = (byte) position.cells[ move.x1 ][ move.y1 ].piece;
			rx = ry = -1;
		}
		else {
			rx = move.rx;
			ry = move.ry;
		}
		if( !position.move( move.x0, move.y0, move.x1, move.y1, rx, ry ) )
			return false;
		// A destination capture gets its removal square filled in, so moveBack() can put the piece
		// back at rx, ry.
		if( move.removed != 127 && !rm ) {
			move.rx = move.x1;
			move.ry = move.y1;
		}
		// A changed piece type after the move means promotion; 127 as the after value leaves the
		// board piece as it is.
		if( move.before != move.after && move.after != 127 )
			position.cells[ move.x1 ][ move.y1 ].piece = move.after;
		return true;
	}

	/**
	 * Undoes a trial move that has not been recorded. The captured piece or en passant pawn is
	 * re-added in the opponent's colour, which is color ^ 1.
	 */
	public void moveBack( int x0, int y0, int x1, int y1, int color,
			int removed, int enpX, int enpY ) {
		position.move( x1, y1, x0, y0, -1, -1 );
		if( removed != 127 )
			position.add( x1, y1, removed, (byte) ( color ^ 1 ) );
		if( enpX >= 0 )
			position.add( enpX, enpY, 5, (byte) ( color ^ 1 ) );
		position.markX = -1;
		position.markY = -1;
	}

	/**
	 * Undoes lastMove, restoring the promoted pawn's type and any captured piece. restoreState
	 * pairs with the saveState in the validating moveTo.
	 */
	public void moveBack() {
		final Move m = lastMove;
		if( m == null ) return;
		if( m.color == 0 ) wMove = null;
		else bMove = null;
		lastMove = null;
		// Castling moves carry bit 8 in before; Position undoes them itself, and no state restore
		// is done for them.
		if( ( m.before & 8 ) != 0 ) {
			position.castlingBack( m );
			return;
		}
		position.move( m.x1, m.y1, m.x0, m.y0, -1, -1 );
		if( m.before != m.after )
			position.cells[ m.x0 ][ m.y0 ].piece = m.before;
		if( m.removed != 127 )
			position.add( m.rx, m.ry, m.removed, (byte) ( m.color ^ 1 ) );
		position.restoreState();
		position.markX = -1;
		position.markY = -1;
	}

	private boolean isChecked( int color ) {
		byte king = color == 0 ? position.wKing : position.bKing;
		// A missing king (127) counts as never in check. Example: the packed value 60 decodes to x
		// = 4 and y = 7.
		if( king == 127 ) return false;
		// king square is packed as x in the low three bits, y in the next three
		return areThreats( color, king & 7, king >> 3 & 7 );
	}

	/**
	 * Scans every opponent piece and reuses the move checkers for attack geometry. For a pawn,
	 * only the diagonal capture squares count.
	 */
	private boolean areThreats( int color, int x1, int y1 ) {
		for( int x = 0; x < 8; x++ )
			for( int y = 0; y < 8; y++ ) {
				final Cell cell = position.cells[ x ][ y ];
				final int type = cell.piece;
				if( type == 127 ) continue;
				if( cell.color == color ) continue;
				// An opponent piece standing on the tested square itself counts as a threat.
				if( x == x1 && y == y1 ) return true;
				boolean r;
				switch( type ) {
				case 5:
					r = arePawnThreats( color, x, y, x1, y1 );
					break;
				case 4:
					r = checkKnightMove( x, y, x1, y1 );
					break;
				case 3:
					r = checkBishopMove( x, y, x1, y1 );
					break;
				case 2:
					r = checkRookMove( x, y, x1, y1 );
					break;
				case 1:
					r = checkQueenMove( x, y, x1, y1 );
					break;
				case 0:
					r = checkKingMove( x, y, x1, y1 );
					break;
				default:
					continue;
				}
				if( r ) return true;
			}
		return false;
	}

	private boolean arePawnThreats( int color, int x, int y, int x1, int y1 ) {
		if( Math.abs( x1 - x ) != 1 ) return false;
		// A white square (color 0) is attacked by a black pawn one row above it. Example: a target
		// at (4,3) is attacked from (3,4) or (5,4).
		if( color == 0 ) return y == y1 + 1;
		return y == y1 - 1;
	}

	/**
	 * True for a pawn standing on its last row: row 7 for white and row 0 for black.
	 */
	public boolean isPawnWouldChange( int x, int y ) {
		final Cell cell = position.cells[ x ][ y ];
		final int line = cell.getColor() == 0 ? 7 : 0;
		return cell.piece == 5 && y == line;
	}

	/**
	 * Writes the chosen piece both into the record and onto the board at the destination, so
	 * moveBack() can later revert it using before.
	 */
	public boolean setType( Move move, byte type ) {
		if( move == null ) return false;
		move.after = type;
		position.cells[ move.x1 ][ move.y1 ].piece = type;
		return true;
	}

	/**
	 * Same tests as castling(), but only asks the Position whether castling is possible, without
	 * changing the board.
	 */
	public boolean checkCastling( int x0, int y0, int x1, int y1 ) {
		if( x0 != 4 ) return false;
		if( y0 != y1 ) return false;
		int color;
		boolean kingside;
		int rx, xt, x, kt;
		// Kingside: rows 4..6 must be unattacked and columns 5..6 empty. Queenside: columns 2..4
		// must be unattacked and columns 1..3 empty.
		if( x1 == 6 ) {
			kingside = true;
			rx = 5;
			xt = 6;
			x = 4;
			kt = 6;
		}
		else if( x1 == 2 ) {
			kingside = false;
			rx = 1;
			xt = 3;
			x = 2;
			kt = 4;
		}
		else return false;
		if( y0 == 0 ) {
			if( position.wkm ) return false;
			if( kingside ) {
				if( position.wr7m ) return false;
			}
			else if( position.wr0m ) return false;
			color = 0;
		}
		else if( y0 == 7 ) {
			if( position.bkm ) return false;
			if( kingside ) {
				if( position.br7m ) return false;
			}
			else if( position.br0m ) return false;
			color = 1;
		}
		else
			return false;
		// Any attack on the king's start, the square it passes, or its landing square forbids
		// castling.
		for( ; x <= kt; x++ )
			if( areThreats( color, x, y0 ) )
				return false;
		final Cell[][] c = position.cells;
		for( x = rx; x <= xt; x++ )
			if( c[ x ][ y0 ].piece != 127 )
				return false;
		return position.checkCastling( (byte) color, kingside );
	}

	private Move castling( int x0, int y0, int x1, int y1 ) {
		if( x0 != 4 ) return null;
		if( y0 != y1 ) return null;
		int color;
		boolean kingside;
		int rx, xt, x, kt;
		if( x1 == 6 ) {
			kingside = true;
			rx = 5;
			xt = 6;
			x = 4;
			kt = 6;
		}
		else if( x1 == 2 ) {
			kingside = false;
			rx = 1;
			xt = 3;
			x = 2;
			kt = 4;
		}
		else return null;
		if( y0 == 0 ) {
			if( position.wkm ) return null;
			if( kingside ) {
				if( position.wr7m ) return null;
			}
			else if( position.wr0m ) return null;
			color = 0;
		}
		else if( y0 == 7 ) {
			if( position.bkm ) return null;
			if( kingside ) {
				if( position.br7m ) return null;
			}
			else if( position.br0m ) return null;
			color = 1;
		}
		else
			return null;
		for( ; x <= kt; x++ )
			if( areThreats( color, x, y0 ) )
				return null;
		final Cell[][] c = position.cells;
		for( x = rx; x <= xt; x++ )
			if( c[ x ][ y0 ].piece != 127 )
				return null;
		// The Position performs the castling itself. The returned record carries flags in before
		// instead of a piece code: 8 marks castling and 0x10 the kingside variant.
		if( !position.castling( (byte) color, kingside ) ) return null;
		final Move m = new Move();
		m.before = 8;
		if( kingside ) m.before |= 0x10;
		m.x0 = x0;
		m.y0 = y0;
		m.x1 = x1;
		m.y1 = y1;
		m.after = 0;
		m.color = (byte) color;
		return m;
	}

}
