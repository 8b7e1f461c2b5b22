<?php
// Converts an image that GD reads (PNG, JPEG, GIF, WebP, ...) to JPEG: php convert.php <in> <out>
$image = imagecreatefromstring(file_get_contents($argv[1]));
if ($image === false) {
    exit(1);
}
imagejpeg($image, $argv[2], 90);
