/* The sample logo program, in the same order as sample.xmi */
#include "sample.h"

const LOGO_Instruction logo_program[] = {
	{ LOGO_FORWARD, 10 },	/* start */
	{ LOGO_LEFT, 90 },	/* turn */
	{ LOGO_PEN_UP, 0 },	/* lift */
	{ LOGO_FORWARD, 5 },	/* advance */
	{ LOGO_PEN_DOWN, 0 },	/* lower */
	{ LOGO_RIGHT, 90 },	/* back */
	{ LOGO_FORWARD, 3 },	/* finish */
};

const int logo_program_length = sizeof(logo_program) / sizeof(logo_program[0]);
