/*
 * Stand-in for the game server. Game Cabinet is a client of a Socket.IO game server that this
 * project does not hold; this plain stand-in keeps games in memory and answers the messages that
 * the client sends (rooms, the games list, seats, American checkers moves and game status) so that
 * the client can run. Start: node stubs/server/index.js (port from PORT, default 8001).
 */
const { Server } = require('socket.io');
const { randomUUID } = require('crypto');

const io = new Server(Number(process.env.PORT) || 8001);
const games = {};

// The board of a new American game: turn -1 (player 1), 32 dark squares, the 8x8 layout.
function newGame(name, game, variant) {
  const owners = [], playable = [];
  for (let i = 0; i < 32; i++) owners.push(i < 12 ? -1 : i >= 20 ? 1 : 0);
  for (let i = 0; i < 64; i++) playable.push((Math.floor(i / 8) + i) % 2);
  return { id: randomUUID(), name, game, variant, turn: -1, owners, playable, seats: {} };
}

// Steps through the moves as the client's rules do: a jump clears the jumped square, a plain piece
// that reaches the first or last row is kinged and its move ends there; then the turn flips.
function applyMove(game, moves) {
  const owners = game.owners;
  let from = Number(moves[0].location) - 1;
  for (let i = 1; i < moves.length; i++) {
    const to = Number(moves[i].location) - 1;
    if (Math.abs(to - from) > 5) owners[Math.floor((to + from + (from % 8 < 4 ? 1 : 0)) / 2)] = 0;
    owners[to] = owners[from];
    owners[from] = 0;
    if ((Math.floor(to / 4) === 0 || Math.floor(to / 4) === 7) && Math.abs(owners[to]) === 1) {
      owners[to] = 2 * Math.sign(owners[to]);
      break;
    }
    from = to;
  }
  game.turn *= -1;
}

function members(game) {
  return [...(io.sockets.adapter.rooms.get(game.id) || [])];
}

function lobbyFields(game) {
  const seated = Object.values(game.seats).map((seat) => seat.socket);
  return {
    name: game.name, game: game.game, id: game.id,
    observers: members(game).filter((id) => !seated.includes(id)).length,
    numplayers: [seated.length, 2],
  };
}

function sendStatus(game) {
  const fields = lobbyFields(game);
  io.to('games').emit('game:status', { ...fields, rooms: { games: true } });
  for (const id of members(game)) {
    const players = {};
    for (const [spot, seat] of Object.entries(game.seats))
      players[spot] = { name: seat.name, playerSpot: spot, location: seat.socket === id ? 'local' : 'network' };
    const gamestate = { turn: game.turn, owners: game.owners, playable: game.playable, scoring: {}, players };
    io.to(id).emit('game:status', { ...fields, gamestate, rooms: { [game.id]: true } });
  }
}

// Frees the seats that a socket holds in a game, telling the game's room of each.
function freeSeats(game, socketId) {
  let freed = false;
  for (const [spot, seat] of Object.entries(game.seats)) {
    if (seat.socket !== socketId) continue;
    delete game.seats[spot];
    freed = true;
    io.to(game.id).emit('game:playerLeave', {
      gameid: game.id, event: 'game:playerLeave', moves: [],
      player: { name: seat.name, playerSpot: spot, location: 'network' }, rooms: { [game.id]: true },
    });
  }
  return freed;
}

io.on('connection', (socket) => {
  socket.on('room:enter', (room) => {
    socket.join(room);
    if (room === 'games')
      for (const game of Object.values(games)) socket.emit('game:create', { ...lobbyFields(game), rooms: { games: true } });
    else if (games[room]) sendStatus(games[room]);
  });

  socket.on('room:exit', (room) => {
    socket.leave(room);
    if (games[room]) {
      freeSeats(games[room], socket.id);
      sendStatus(games[room]);
    }
  });

  // The rooms are gone by 'disconnect'; the games that the socket sat in or watched get a status then.
  let rooms = [];
  socket.on('disconnecting', () => { rooms = [...socket.rooms]; });
  socket.on('disconnect', () => {
    for (const game of Object.values(games)) if (freeSeats(game, socket.id) || rooms.includes(game.id)) sendStatus(game);
  });

  socket.on('game:create', ({ name, game, variant }) => {
    const created = newGame(name, game, variant);
    games[created.id] = created;
    io.to('games').emit('game:create', { ...lobbyFields(created), rooms: { games: true } });
  });

  for (const channel of ['game:playerJoin', 'game:playerLeave', 'game:event']) {
    socket.on(channel, (message, ack) => {
      if (typeof ack === 'function') ack({});
      const game = games[message.gameid];
      if (!game) return;
      const spot = message.player.playerSpot;
      if (channel === 'game:playerJoin') {
        if (game.seats[spot]) return;
        game.seats[spot] = { socket: socket.id, name: message.player.name };
      } else if (channel === 'game:playerLeave') {
        delete game.seats[spot];
      } else if (message.event === 'move') {
        applyMove(game, message.moves);
      }
      const player = { ...message.player, location: 'network' };
      socket.to(game.id).emit(channel, { ...message, player, rooms: { [game.id]: true } });
      sendStatus(game);
    });
  }
});
