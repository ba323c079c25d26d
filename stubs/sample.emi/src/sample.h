/* The sample logo program of the stand-in interpreter's sample model (see sample.xmi) */
#ifndef SAMPLE_H
#define SAMPLE_H

#include "logo.h"

#endif
