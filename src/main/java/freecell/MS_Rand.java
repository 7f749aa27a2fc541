package freecell;

//
// Reimplementation of the Visual C++ Random Number Generator
//
class MS_Rand
{
 private int seed;

 MS_Rand( int seedIn )
 {
  this.seed = seedIn;
 }

 // nextInt, return a random integer value : 0 <= value < 2^15
 public int nextInt()
 {
  // int overflow wraps modulo 2^32. Seed 1 becomes 2745024.
  seed = seed * 214013 + 2531011;
  // Keeps bits 16-30. For seed 2745024 this returns 41.
  return (seed >> 16) & 0x7FFF;
 }

}
