/*
 * Stand-in for a model interpreter (a host program that can't be had here): the types of a small
 * turtle language, "logo", whose interpreter (interpreter.c) speaks the EMI protocol.
 * Each struct keeps the name of its typedef: the debug-information readers look a member's struct
 * up by its type name.
 */
#ifndef LOGO_H
#define LOGO_H

/* Number of atom banks of the interpreter, and the largest atom it takes (bytes) */
#define LOGO_ATOM_BANKS 4
#define LOGO_ATOM_SIZE_MAX 4096

#define LOGO_TRAIL_LENGTH 12

typedef struct LOGO_Point { int x; int y; } LOGO_Point;
typedef struct LOGO_Turtle { int x; int y; int heading; int pen; } LOGO_Turtle;

/*
 * instruction: id of the next instruction to fire (-1 once the program has ended)
 * counter: number of instructions fired
 * trail[i]: point reached by the i-th fired instruction
 */
struct Store { int instruction; int counter; LOGO_Turtle turtle; LOGO_Point trail[LOGO_TRAIL_LENGTH]; };

typedef enum LOGO_Kind { LOGO_FORWARD, LOGO_LEFT, LOGO_RIGHT, LOGO_PEN_UP, LOGO_PEN_DOWN } LOGO_Kind;

/* An instruction: a kind and its argument (steps for forward, degrees, multiple of 90, for a turn) */
typedef struct LOGO_Instruction { LOGO_Kind kind; int argument; } LOGO_Instruction;

/* The program, given by the model (src/<model>.c) */
extern const LOGO_Instruction logo_program[];
extern const int logo_program_length;

#endif
