public final class BossRecord {
    int[] frameIds;
    int hp;
    int armor;
    boolean invulnerable;
    boolean aggressive;
    int attackPower;
    int attackRange;
    int moveSpeed;
    int spawnDelay;
    int rewardScore;

    public BossRecord(byte[] data, int[] cursor) {
        int pos = cursor[0];

        this.frameIds = new int[2];
        this.frameIds[0] = (data[pos++] << 24) | ((data[pos++] & 0xFF) << 16) | ((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF);
        this.frameIds[1] = (data[pos++] << 24) | ((data[pos++] & 0xFF) << 16) | ((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF);
        this.hp = (data[pos++] << 24) | ((data[pos++] & 0xFF) << 16) | ((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF);
        this.armor = (data[pos++] << 24) | ((data[pos++] & 0xFF) << 16) | ((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF);
        this.invulnerable = data[pos++] != 0;
        this.aggressive = data[pos++] != 0;
        this.attackPower = (data[pos++] << 24) | ((data[pos++] & 0xFF) << 16) | ((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF);
        this.attackRange = (data[pos++] << 24) | ((data[pos++] & 0xFF) << 16) | ((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF);
        this.moveSpeed = (data[pos++] << 24) | ((data[pos++] & 0xFF) << 16) | ((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF);
        this.spawnDelay = (data[pos++] << 24) | ((data[pos++] & 0xFF) << 16) | ((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF);
        this.rewardScore = (data[pos++] << 24) | ((data[pos++] & 0xFF) << 16) | ((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF);

        cursor[0] = pos;
    }
}
