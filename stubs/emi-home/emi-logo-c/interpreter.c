/*
 * Stand-in for a model interpreter (a host program that can't be had here). It runs the logo
 * program of a model (logo_program, from the model's src/<model>.c) and speaks the EMI protocol
 * over TCP on its own store:
 *
 *   interpreter [PORT] [MODEL_DIR]     (defaults: 12345 and .)
 *
 * It serves one connection after another, each from the initial store. A message is a header,
 * kind (1 byte) and body size (4-byte big-endian int), then the body. A configuration is the raw
 * bytes of struct Store, a diff a run of (int index, byte value) entries, a fireable transition
 * (int instruction, int counter). Atoms are loaded from MODEL_DIR/atoms/build/host/atom_<ID>.so.
 */
#include <dlfcn.h>
#include <netinet/in.h>
#include <netinet/tcp.h>
#include <signal.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#include "logo.h"

#define HEADER_SIZE 5
#define DIFF_ENTRY_SIZE 5
#define TRANSITION_SIZE 8
#define ATOM_ID_SIZE 16

typedef int (*atom_function)(struct Store *store);

static const char *model_dir = ".";
static struct Store store;
static struct Store reference;
static void *bank_handles[LOGO_ATOM_BANKS];
static atom_function banks[LOGO_ATOM_BANKS];

static int get_int(const unsigned char *p)
{
	return (int) (((unsigned) p[0] << 24) | ((unsigned) p[1] << 16) | ((unsigned) p[2] << 8) | p[3]);
}

static void put_int(unsigned char *p, int value)
{
	p[0] = (unsigned char) (value >> 24);
	p[1] = (unsigned char) (value >> 16);
	p[2] = (unsigned char) (value >> 8);
	p[3] = (unsigned char) value;
}

/* Reads exactly size bytes; -1 once the peer has gone */
static int read_full(int fd, void *buffer, size_t size)
{
	unsigned char *p = buffer;
	while (size > 0) {
		ssize_t n = read(fd, p, size);
		if (n <= 0) return -1;
		p += n;
		size -= (size_t) n;
	}
	return 0;
}

static int write_full(int fd, const void *buffer, size_t size)
{
	const unsigned char *p = buffer;
	while (size > 0) {
		ssize_t n = send(fd, p, size, MSG_NOSIGNAL);
		if (n <= 0) return -1;
		p += n;
		size -= (size_t) n;
	}
	return 0;
}

static int answer(int fd, unsigned char kind, const void *body, int size)
{
	unsigned char header[HEADER_SIZE];
	header[0] = kind;
	put_int(header + 1, size);
	if (write_full(fd, header, HEADER_SIZE) < 0) return -1;
	return size > 0 ? write_full(fd, body, (size_t) size) : 0;
}

static void reset_store(void)
{
	memset(&store, 0, sizeof(store));
	store.instruction = logo_program_length > 0 ? 0 : -1;
	store.turtle.pen = 1;
}

static void set_store(const unsigned char *configuration, int length)
{
	memcpy(&store, configuration, length < (int) sizeof(store) ? (size_t) length : sizeof(store));
}

/* store = reference + diff, which becomes the reference */
static void apply_diff(const unsigned char *diff, int length)
{
	store = reference;
	for (int i = 0; i + DIFF_ENTRY_SIZE <= length; i += DIFF_ENTRY_SIZE) {
		int index = get_int(diff + i);
		if (index >= 0 && index < (int) sizeof(store)) ((unsigned char *) &store)[index] = diff[i + 4];
	}
	reference = store;
}

/* Answers the diff of the store against the reference (kind 4), which the store then becomes */
static int answer_diff(int fd)
{
	unsigned char diff[sizeof(store) * DIFF_ENTRY_SIZE];
	const unsigned char *now = (const unsigned char *) &store, *before = (const unsigned char *) &reference;
	int length = 0;
	for (int i = 0; i < (int) sizeof(store); i++) {
		if (now[i] != before[i]) {
			put_int(diff + length, i);
			diff[length + 4] = now[i];
			length += DIFF_ENTRY_SIZE;
		}
	}
	reference = store;
	return answer(fd, 4, diff, length);
}

/* One fireable transition, (instruction, counter), while the program runs; none once it ended */
static int answer_fireable_transitions(int fd)
{
	unsigned char list[4 + TRANSITION_SIZE];
	int count = store.instruction >= 0 ? 1 : 0;
	put_int(list, count);
	put_int(list + 4, store.instruction);
	put_int(list + 8, store.counter);
	return answer(fd, 5, list, 4 + count * TRANSITION_SIZE);
}

static void execute(const LOGO_Instruction *instruction)
{
	LOGO_Turtle *turtle = &store.turtle;
	switch (instruction->kind) {
	case LOGO_FORWARD:
		turtle->x += instruction->argument * (turtle->heading == 0 ? 1 : turtle->heading == 180 ? -1 : 0);
		turtle->y += instruction->argument * (turtle->heading == 90 ? 1 : turtle->heading == 270 ? -1 : 0);
		break;
	case LOGO_LEFT:
		turtle->heading = (turtle->heading + instruction->argument) % 360;
		break;
	case LOGO_RIGHT:
		turtle->heading = ((turtle->heading - instruction->argument) % 360 + 360) % 360;
		break;
	case LOGO_PEN_UP:
		turtle->pen = 0;
		break;
	case LOGO_PEN_DOWN:
		turtle->pen = 1;
		break;
	}
}

/* Firing the fireable transition executes its instruction; any other transition changes nothing */
static void fire(const unsigned char *transition)
{
	if (store.instruction < 0 || get_int(transition) != store.instruction || get_int(transition + 4) != store.counter) return;
	if (store.instruction >= logo_program_length) return;
	execute(&logo_program[store.instruction]);
	if (store.counter < LOGO_TRAIL_LENGTH) {
		store.trail[store.counter].x = store.turtle.x;
		store.trail[store.counter].y = store.turtle.y;
	}
	store.counter++;
	store.instruction = store.instruction + 1 < logo_program_length ? store.instruction + 1 : -1;
}

static void clear_banks(void)
{
	for (int i = 0; i < LOGO_ATOM_BANKS; i++) {
		if (bank_handles[i] != NULL) dlclose(bank_handles[i]);
		bank_handles[i] = NULL;
		banks[i] = NULL;
	}
}

/* Body: int bank, 16-byte id; loads atom_<ID> (ID in upper-case hex) into the bank */
static void load_atom(const unsigned char *body, int size)
{
	char name[5 + 2 * ATOM_ID_SIZE + 1], path[4096];
	int bank;
	if (size < 4 + ATOM_ID_SIZE) return;
	bank = get_int(body);
	if (bank < 0 || bank >= LOGO_ATOM_BANKS) {
		fprintf(stderr, "interpreter: no bank %d\n", bank);
		return;
	}
	strcpy(name, "atom_");
	for (int i = 0; i < ATOM_ID_SIZE; i++) sprintf(name + 5 + 2 * i, "%02X", body[4 + i]);
	snprintf(path, sizeof(path), "%s/atoms/build/host/%s.so", model_dir, name);

	if (bank_handles[bank] != NULL) dlclose(bank_handles[bank]);
	banks[bank] = NULL;
	bank_handles[bank] = dlopen(path, RTLD_NOW | RTLD_LOCAL);
	if (bank_handles[bank] == NULL) {
		fprintf(stderr, "interpreter: %s\n", dlerror());
		return;
	}
	banks[bank] = (atom_function) dlsym(bank_handles[bank], name);
	if (banks[bank] == NULL) fprintf(stderr, "interpreter: %s\n", dlerror());
}

/* Body: int n, n banks, int p, p parameters (ignored); answers 6 + n ints, or 1 */
static int evaluate_atoms(int fd, const unsigned char *body, int size)
{
	int n = size >= 4 ? get_int(body) : -1;
	unsigned char *results;
	int status;
	if (n < 0 || n > LOGO_ATOM_BANKS || size < 4 + 4 * n) return answer(fd, 1, NULL, 0);
	for (int i = 0; i < n; i++) {
		int bank = get_int(body + 4 + 4 * i);
		if (bank < 0 || bank >= LOGO_ATOM_BANKS || banks[bank] == NULL) return answer(fd, 1, NULL, 0);
	}
	results = malloc((size_t) (4 * n + 1));
	for (int i = 0; i < n; i++) put_int(results + 4 * i, banks[get_int(body + 4 + 4 * i)](&store));
	status = answer(fd, 6, results, 4 * n);
	free(results);
	return status;
}

/* Answers one request; -1 once the connection is lost */
static int serve_request(int fd, unsigned char kind, unsigned char *body, int size)
{
	int length;
	switch (kind) {
	case 1:		/* reset */
		reset_store();
		return answer(fd, 3, &store, sizeof(store));
	case 2:		/* reset in diff mode */
		reset_store();
		return answer_diff(fd);
	case 3:		/* ask diff mode */
		reference = store;
		return answer(fd, 2, &store, sizeof(store));
	case 4:		/* get configuration */
		return answer(fd, 3, &store, sizeof(store));
	case 5:		/* get configuration diff */
		return answer_diff(fd);
	case 6:		/* set configuration */
		set_store(body, size);
		return 0;
	case 7:		/* set configuration diff */
		apply_diff(body, size);
		return 0;
	case 8:		/* get fireable transitions */
		return answer_fireable_transitions(fd);
	case 9:		/* fire transition */
		if (size >= TRANSITION_SIZE) fire(body);
		return 0;
	case 10:	/* set configuration, get fireable transitions */
		set_store(body, size);
		return answer_fireable_transitions(fd);
	case 11:	/* set configuration diff, get fireable transitions */
		apply_diff(body, size);
		return answer_fireable_transitions(fd);
	case 12:	/* set configuration, fire, get configuration */
	case 13:	/* the same with a diff */
		length = size >= 4 ? get_int(body) : -1;
		if (length < 0 || size < 4 + length + TRANSITION_SIZE) return answer(fd, 1, NULL, 0);
		if (kind == 12) set_store(body + 4, length);
		else apply_diff(body + 4, length);
		fire(body + 4 + length);
		return kind == 12 ? answer(fd, 3, &store, sizeof(store)) : answer_diff(fd);
	case 14:	/* load atom */
		load_atom(body, size);
		return 0;
	case 15:	/* evaluate atoms */
		return evaluate_atoms(fd, body, size);
	default:
		return answer(fd, 1, NULL, 0);
	}
}

static void serve(int fd)
{
	unsigned char header[HEADER_SIZE];
	reset_store();
	reference = store;
	clear_banks();
	while (read_full(fd, header, HEADER_SIZE) == 0) {
		int size = get_int(header + 1), status;
		unsigned char *body;
		if (size < 0) break;
		body = malloc((size_t) size + 1);
		if (body == NULL || read_full(fd, body, (size_t) size) < 0) {
			free(body);
			break;
		}
		status = serve_request(fd, header[0], body, size);
		free(body);
		if (status < 0) break;
	}
}

int main(int argc, char **argv)
{
	int port = argc > 1 ? atoi(argv[1]) : 12345;
	int one = 1, server;
	struct sockaddr_in address;

	if (argc > 2) model_dir = argv[2];
	signal(SIGPIPE, SIG_IGN);

	server = socket(AF_INET, SOCK_STREAM, 0);
	setsockopt(server, SOL_SOCKET, SO_REUSEADDR, &one, sizeof(one));
	memset(&address, 0, sizeof(address));
	address.sin_family = AF_INET;
	address.sin_addr.s_addr = htonl(INADDR_ANY);
	address.sin_port = htons((unsigned short) port);
	if (server < 0 || bind(server, (struct sockaddr *) &address, sizeof(address)) < 0 || listen(server, 1) < 0) {
		perror("interpreter");
		return 1;
	}
	printf("logo interpreter listening on port %d (model: %s)\n", port, model_dir);
	fflush(stdout);

	for (;;) {
		int client = accept(server, NULL, NULL);
		if (client < 0) continue;
		setsockopt(client, IPPROTO_TCP, TCP_NODELAY, &one, sizeof(one));
		serve(client);
		close(client);
	}
}
