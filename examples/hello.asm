// Prints a greeting and exits with code 0.
	mov	r1, @msg
loop:
	load	r2, r1
	tst	r2
	jump	z, @done
	out	0, 1, r2
	add	r1, 1
	jump	@loop
done:
	mov	r0, 0
	int	0
msg:	DCS	"Hello, world!\n"
