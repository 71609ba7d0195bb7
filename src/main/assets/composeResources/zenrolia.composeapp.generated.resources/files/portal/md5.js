/* MD5 (RFC 1321) for the hotspot CHAP login. hexMD5(s) hashes s as a byte string
   (each character code taken modulo 256) and returns 32 lowercase hex digits. */
function hexMD5(s) {
  var S = [7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21], K = [], i, j;
  for (i = 0; i < 64; i++) K[i] = Math.floor(Math.abs(Math.sin(i + 1)) * 4294967296) | 0;
  var n = s.length, len = ((n + 8) >> 6) + 1, w = [];
  for (i = 0; i < len * 16; i++) w[i] = 0;
  for (i = 0; i < n; i++) w[i >> 2] |= (s.charCodeAt(i) & 255) << ((i % 4) * 8);
  w[n >> 2] |= 128 << ((n % 4) * 8);
  w[len * 16 - 2] = n * 8;
  var h = [1732584193, -271733879, -1732584194, 271733878];
  for (i = 0; i < w.length; i += 16) {
    var a = h[0], b = h[1], c = h[2], d = h[3];
    for (j = 0; j < 64; j++) {
      var f, g, r = j >> 4;
      if (r == 0) { f = (b & c) | (~b & d); g = j; }
      else if (r == 1) { f = (d & b) | (~d & c); g = (5 * j + 1) % 16; }
      else if (r == 2) { f = b ^ c ^ d; g = (3 * j + 5) % 16; }
      else { f = c ^ (b | ~d); g = (7 * j) % 16; }
      var t = d; d = c; c = b;
      var x = (a + f + K[j] + w[i + g]) | 0, sh = S[r * 4 + (j % 4)];
      b = (b + ((x << sh) | (x >>> (32 - sh)))) | 0;
      a = t;
    }
    h[0] = (h[0] + a) | 0; h[1] = (h[1] + b) | 0; h[2] = (h[2] + c) | 0; h[3] = (h[3] + d) | 0;
  }
  var out = "";
  for (i = 0; i < 16; i++) out += ((h[i >> 2] >>> ((i % 4) * 8)) & 255 | 256).toString(16).slice(1);
  return out;
}
