// Passed to every level parser (MapLoader, LevelData, Level, SpriteData, ScriptReader, TileMap2,
// ImageRef.load); it carries nothing.
final class Context {}
